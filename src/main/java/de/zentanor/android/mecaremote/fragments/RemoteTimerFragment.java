package de.zentanor.android.mecaremote.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.utils.StringHelper;

public class RemoteTimerFragment extends Fragment {

  public static final String EPG_EVENTS_TITLE = "EPG_EVENTS_TITLE";
  public static final String EPG_EVENTS_STATION_UID = "EPG_EVENTS_STATION_UID";
  public static final String EPG_EVENTS_START_TIME = "EPG_EVENTS_START_TIME";
  public static final String EPG_EVENTS_END_TIME = "EPG_EVENTS_END_TIME";
  /**
   * These are static, so every instance shares them. Each onViewCreated overwrites them, but
   * STATION, START_TIME and END_TIME keep older values when a later open has no title.
   */
  public static String TV_ACTIVATION_KEY = "";
  public static String TITLE = "";
  public static int STATION = 0;
  public static long START_TIME = 0;
  public static long END_TIME = 0;

  private WebView webView;
  private String URL_REMOTE_TIMER = "";
  private String HOST_REMOTE_TIMER = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This fragment locks the screen to portrait; StationEditorFragment sets UNSPECIFIED again in
    // its onCreate.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return inflater.inflate(R.layout.fragment_remotetimer, container, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    webView.saveState(outState);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The cast needs the root of fragment_remotetimer to be the WebView itself.
    webView = (WebView) view;

    // assures that all links are open in the WebView instead of an external browser
    webView.setWebViewClient(new RemoteTimerWebViewClient());

    URL_REMOTE_TIMER = getResources().getString(R.string.label_remoteTimerDomain);
    HOST_REMOTE_TIMER = getResources().getString(R.string.label_hostRemoteTimer);

    TV_ACTIVATION_KEY = Preferences.getLastSynchedActivationKey(getContext());
    String url = URL_REMOTE_TIMER;

    // when the fragment was open via RemoteTimer-Button without any event data
    Bundle args = getArguments();
    // The key is appended only when one has been synced. With an empty key the bare base URL is
    // loaded.
    if (!TV_ACTIVATION_KEY.equals("")) {
      url = URL_REMOTE_TIMER  + "key=" + TV_ACTIVATION_KEY;
    }

    // if a event was selected in the EPG
    if (args != null && !(TITLE = StringHelper.encodeInUtf8(args.getString(EPG_EVENTS_TITLE, ""))).equals("")) {
      STATION = args.getInt(EPG_EVENTS_STATION_UID, 0);
      START_TIME = args.getLong(EPG_EVENTS_START_TIME, 0);
      END_TIME = args.getLong(EPG_EVENTS_END_TIME, 0);

      // This branch runs only when the title in the arguments is non-empty. It replaces the
      // key-only URL. TITLE holds the value returned by StringHelper.encodeInUtf8, and the numbers
      // are appended as decimal text.
      url = URL_REMOTE_TIMER + "&key=" + TV_ACTIVATION_KEY + "&title=" + TITLE + "&station=" + STATION + "&startTime=" + START_TIME + "&endTime=" + END_TIME;
    }
    // load created URL
    webView.loadUrl(url);

    // on back button pressed go back in the WebView history if possible
    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        WebView webView = (WebView) v;

        // Back is consumed only while the WebView has history. Returning false passes it on to the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
          webView.goBack();
          return true;
        }

        return false;
      }
    });

    // enable DOM storage and JavaScript
    WebSettings webSettings = webView.getSettings();
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    webView.restoreState(savedInstanceState);
  }


  /**
   * Both paths keep navigation inside this WebView and never hand a link to another app.
   */
  private class RemoteTimerWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // get the host of the url to be loaded
      Uri uri = Uri.parse(url);
      String host = uri.getHost();

      // if the host is our RemoteTimer-host, let the WebView handle the url loading
      if (HOST_REMOTE_TIMER.equals(host)) {
        return false;
      }

      // load every other url explicitly in this WebView
      webView.loadUrl(url);
      return true;
    }
  }
}
