/*
 * Shows Function entries as rows of title and icon, and for entries whose value is a web link it
 * loads that site's favicon in the background. getView binds a recycled row, tags its icon view
 * with the Function and calls setFavIcon, which runs fetchFavIcon in an AsyncTask; onPostExecute
 * applies the bitmap only if the view still carries that Function. processedFunctions, shared by
 * getView and the task callbacks, holds functions whose fetch is still running, so redrawing a row
 * does not start a second one. add and remove empty that list.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.content.Function;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class FunctionAdapter extends ArrayAdapter<Function> {

    /**
     * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvFunctionTitle;
        ImageView ivFunctionIcon;

        public ViewHolder(View view) {
            tvFunctionTitle = view.findViewById(R.id.function_title);
            ivFunctionIcon = view.findViewById(R.id.function_icon);
        }
    }

    private LayoutInflater inflater;

    private int resId;
    /**
     * The same list handed to the superclass; add and remove change it directly.
     */
    private List<Function> functions;

    /**
     * Keeps track of all functions whose favicon is being fetched, hence
     * avoiding overlapping fetches for the same function.
     */
    private List<Function> processedFunctions;

    public FunctionAdapter(Context context, int resource, List<Function> functions) {
        super(context, resource, functions);

        inflater = LayoutInflater.from(context);

        this.resId = resource;
        this.functions = functions;
        this.processedFunctions = new ArrayList<>();
    }

    /**
     * Asks a public favicon service for the icon of the link's host and decodes the reply into a
     * bitmap. Returns null on a non-200 response, a malformed URI or an I/O error. This is a
     * blocking network call and is made only from doInBackground.
     */
    private Bitmap fetchFavIcon(String link) {
        try {
            // get host address to query google
            URI uri = new URI(link);
            // Only the host is sent, so the link's scheme, path and query play no part in which
            // icon comes back.
            URL url = new URL("http://www.google.com/s2/favicons?domain=" + uri.getHost());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            BufferedInputStream inputBuffer = new BufferedInputStream(connection.getInputStream());
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            return BitmapFactory.decodeStream(inputBuffer);
        } catch (IOException | URISyntaxException e) { }

        return null;
    }

    /**
     * A substring test, so a scheme counts anywhere in the string, not only at its start.
     */
    private boolean isWebLink(String link) {
        return link.contains("http://") || link.contains("https://");
    }

    /**
     * Marks the function as in flight before starting the task, so getView will not start another.
     * The mark is dropped when the task finishes or when the executor rejects the task. The method
     * returns true in every case.
     */
    private boolean setFavIcon(final ImageView favIcon, final Function function) {
        processedFunctions.add(function);

        try {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    // execute passes exactly one argument, the function's value.
                    if(params.length == 1) {
                        return fetchFavIcon(params[0]);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap icon) {
                    // A row view reused for another function meanwhile keeps that one's icon.
                    if(icon != null && favIcon.getTag() == function) {
                        favIcon.setImageBitmap(icon);
                    }
                    // Runs on the main thread, like getView, so the shared list is only touched
                    // from that thread. The mark is dropped even when icon is null, so a failed
                    // fetch is tried again on a later bind.
                    processedFunctions.remove(function);
                }
            }.execute(function.value);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            processedFunctions.remove(function);
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // make items recyclable
        ViewHolder holder;
        Function function = getItem(position);

        if(convertView == null) {
            convertView = inflater.inflate(resId, parent, false);
            holder = new FunctionAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FunctionAdapter.ViewHolder) convertView.getTag();
        }

        // set default icon
        holder.ivFunctionIcon.setImageResource(R.drawable.ic_launcher);
        // This tag is what onPostExecute compares against to see which function the row shows now.
        holder.ivFunctionIcon.setTag(function);
        holder.tvFunctionTitle.setText(function.title);

        // Skips links whose fetch is still running; rows for non-link values keep the default
        // icon.
        if(!processedFunctions.contains(function) && isWebLink(function.value)) {
            setFavIcon(holder.ivFunctionIcon, function);
        }

        return convertView;
    }

    @Override
    public void add(Function item) {
        // Forgets all in-flight marks, so the rows bound next may start fresh fetches.
        processedFunctions.clear();
        functions.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Function item) {
        processedFunctions.clear();
        functions.remove(item);
        notifyDataSetChanged();
    }
}
