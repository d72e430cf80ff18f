/*
 * Static helpers with no shared state: URL encoding, this phone's display name, reading raw
 * resources as text, a MIME check and a connectivity check.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringHelper {
    final static String TAG = "StringHelper";

    /**
     * URL-encodes text as UTF-8. Spaces become %20, which reads the same in a query and in a path.
     */
    public static String encodeInUtf8(String text) {
        try {
            // URLEncoder uses form encoding, which writes a space as +, while a literal + is
            // already %2B. So only spaces change here: "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UTF-8 not supported", e);
            // Falls back to the unencoded text.
            return text;
        }
    }

    /**
     * Name of this phone, e.g. "Samsung SM-G991B". The model alone is used when it already starts
     * with the manufacturer.
     */
    public static String getDeviceName() {
        // The check is case-sensitive, so a model written in another case than the manufacturer
        // still gets the prefix.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Reads a raw resource as UTF-8 text, keeping its line breaks. A read error gives what was
     * read so far.
     */
    public static String getStringFromRawRes(Context context, int rawResId) {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the reader and the resource stream, also after an error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawResId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line ending, so here every line, the last one included, ends
                // with \n, and \r\n becomes \n.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read raw resource " + rawResId, e);
        }
        return text.toString();
    }

    public static boolean isImageData(String mime) {
        // Null gives false.
        return mime != null && mime.startsWith("image/");
    }

    /**
     * True while any network (Wi-Fi, mobile, ethernet) is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Unlike WifiReceiver.isWifiAvailable, any type of active network counts.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
