/*
 * Waiting screen shown while a TV is searched for. It reacts to Wi-Fi broadcasts by switching its
 * texts between a searching state and a no-Wi-Fi state, and starts a search through
 * MecaRemoteControl only while the TV list is empty. Each search clears earlier results and shows
 * a progress bar; after 15 s a timeout replaces it with a search-again link, which reruns the
 * search, and a help link, which opens a dialog offering to e-mail support. onCreateView sets the
 * application context only when all five views were found, and onResume and onPause skip the
 * receiver while it is null.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.RendererList;
import de.zentanor.android.mecaremote.models.ServerList;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.network.receiver.WifiReceiver;
import de.zentanor.android.mecaremote.utils.ViewHelper;

public class WaitForTvFragment extends Fragment {

    /**
     * Milliseconds before searchTimeoutRunnable swaps the progress bar for the retry and help
     * links.
     */
    private static final int SEARCH_TIMEOUT_TIME = 15000;

    private ProgressBar pbSearch;
    private TextView tvInfoHead;
    private TextView tvInfoText;
    private TextView tvSearchAgain;
    private TextView helpTVnotFound;
    /**
     * Created in onCreate; it carries the search timeout and the 500 ms retries of the Wi-Fi
     * handlers.
     */
    private Handler handler;
    /**
     * Application context set in onCreateView; while null, registering and unregistering the
     * receiver are skipped.
     */
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two Wi-Fi actions are handled, and each handler defers itself until the
            // views are bound.
            if (action.equals("WIFI_DISCONNECTED")) {
                wifiDisconnected();
            } else if (action.equals("WIFI_CONNECTED")) {
                wifiConnected();
            }
        }
    };

    /**
     * True only when all five views looked up in onCreateView are non-null; the Wi-Fi handlers
     * poll this every 500 ms until it holds.
     */
    private boolean initialized() {
        if (tvInfoHead != null) {
            if (tvInfoText != null) {
                if (tvSearchAgain != null) {
                    if (helpTVnotFound != null) {
                        if (pbSearch != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void openEmailService() {
        // Opens a chooser with an empty title for sending an e-mail to the support address.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@mail.example"});
        startActivity(Intent.createChooser(i, ""));
    }

    private Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ViewHelper.setViewVisible(tvSearchAgain, true);
            ViewHelper.setViewVisible(helpTVnotFound, true);
            ViewHelper.setViewVisible(pbSearch, false);
        }
    };

    /**
     * Starts MecaRemoteControl with the shared TV, server and renderer lists if it is not running,
     * then empties it and TvList so results start from nothing. Without Wi-Fi no search is sent,
     * yet the progress bar and timeout still run, so the retry link appears after 15 s.
     */
    private void search() {
        if (!MecaRemoteControl.isRunning()) {
            MecaRemoteControl.init(TvList.getInstance(context),
                    ServerList.getInstance(context), RendererList.getInstance(context));
        }
        MecaRemoteControl.clear();
        TvList.clear();

        // Show progress
        ViewHelper.setViewVisible(tvSearchAgain, false);
        ViewHelper.setViewVisible(helpTVnotFound, false);
        ViewHelper.setViewVisible(pbSearch, true);

        if (WifiReceiver.isWifiAvailable(context)) {
            MecaRemoteControl.search();
        }
        // An earlier search's timeout is removed, so only this search's one runs.
        handler.removeCallbacks(searchTimeoutRunnable);
        handler.postDelayed(searchTimeoutRunnable, SEARCH_TIMEOUT_TIME);
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_title_NoTvFoundHelp));
        builder.setMessage(Html.fromHtml(getString(R.string.html_help)));
        builder.setNeutralButton(R.string.button_text_contactService, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openEmailService();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Retries itself every 500 ms until the views are bound, then shows the searching texts.
     */
    private void wifiConnected() {
        if (!initialized()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiConnected();
                }
            }, 500);
            return;
        }
        tvInfoHead.setText(R.string.info_title_searchingTv);
        tvInfoText.setText(R.string.info_description_searchingTv);
        // The search runs 500 ms later and only if TvList is still empty, since search would clear
        // a TV already found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TvList.isEmpty()) {
                    search();
                }
            }
        }, 500);
    }

    /**
     * Uses the same 500 ms wait, then shows the no-Wi-Fi texts with only the help link and hides
     * the progress bar.
     */
    private void wifiDisconnected() {
        if (!initialized()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiDisconnected();
                }
            }, 500);
            return;
        }
        tvInfoHead.setText(R.string.info_title_noWifi);
        tvInfoText.setText(R.string.info_description_noWifi);
        ViewHelper.setViewVisible(tvSearchAgain, false);
        ViewHelper.setViewVisible(helpTVnotFound, true);
        ViewHelper.setViewVisible(pbSearch, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // new Handler() binds to the calling thread's looper, here the main thread, so the posted
        // runnables update views on the UI thread.
        handler = new Handler();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wait_for_tv, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_for_tv, container, false);
        tvInfoHead = view.findViewById(R.id.info_head);
        tvInfoText = view.findViewById(R.id.info_text);
        tvSearchAgain = view.findViewById(R.id.search_again);
        helpTVnotFound = view.findViewById(R.id.help_tv_not_found);
        pbSearch = view.findViewById(R.id.search_progress);
        // If any view is missing, this returns null and context stays null, leaving the receiver
        // unregistered for the whole lifecycle.
        if (initialized()) {
            context = getActivity().getApplicationContext();
            if (context == null) return null;
            tvSearchAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    search();
                }
            });
            helpTVnotFound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog();
                }
            });
            return view;
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (context == null) return;
        // Unregisters from the same application context that onResume registered on.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context == null) return;
        // Not exported, so only broadcasts from this app reach the receiver; both actions share
        // it.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("WIFI_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("WIFI_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The current Wi-Fi state is applied at once instead of waiting for the next broadcast.
        if (WifiReceiver.isWifiAvailable(context)) {
            wifiConnected();
        } else {
            wifiDisconnected();
        }
    }
}
