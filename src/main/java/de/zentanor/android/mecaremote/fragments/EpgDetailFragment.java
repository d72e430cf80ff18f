/*
 * Base fragment that lists EPG event details in a RecyclerView and carries out the actions the
 * list adapter reports: setting or removing alarms, setting or removing record timers, and sharing
 * an event. onCreateView builds the list, and a subclass then supplies an EpgDetailAdapter through
 * setDetailsAdapter with an EpgEventActionListener attached. Each create action first asks for
 * confirmation in a dialog, then writes to the EPG database, the alarm manager or the TV, and
 * finally calls notifyDataSetChanged so the rows redraw. Whether a record timer is set directly on
 * the TV or through the web-based internet timer depends on the single stored TV set, the primary
 * UDN from TvList and the network state.
 */
package de.zentanor.android.mecaremote.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.managers.EpgAlarmManager;
import de.zentanor.android.mecaremote.managers.EpgRecordTimerManager;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.content.EpgAlarm;
import de.zentanor.android.mecaremote.models.content.EpgRecordTimer;
import de.zentanor.android.mecaremote.models.database.EpgAlarmsTable;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgRecordTimersTable;
import de.zentanor.android.mecaremote.models.database.EpgTvSetsTable;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.utils.StringHelper;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.EpgDetailAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class EpgDetailFragment extends Fragment
{
  /**
   * Holds the list view from onCreateView and stays null until then, so initRecyclerView and
   * setDetailsAdapter skip their work while it is null. The action handlers read its adapter to
   * trigger redraws.
   */
  private RecyclerView rvDetails;

  /**
   * Stores an alarm for the event and registers it with EpgAlarmManager, so the table and the
   * alarm manager stay in step. It runs on the calling thread with no background task.
   */
  private void createAlarm(final Context context, final EpgEvent epgEvent)
  {
    EpgAlarmsTable epgAlarmsTable = EpgDatabase.getInstance(context).getEpgAlarmsTable();
    EpgAlarm epgAlarm = new EpgAlarm(epgEvent.eventId);
    epgAlarm.startTime = epgEvent.startTime;

    // The contains check keeps a second tap from adding a duplicate row or registering a second
    // alarm; in that case nothing else happens, not even a redraw.
    if (epgAlarmsTable.contains(epgAlarm)) {
      return;
    } else  {
      // The id returned by insert is written onto the alarm before it is registered, so the
      // registered alarm carries its database id.
      epgAlarm.id = epgAlarmsTable.insert(epgAlarm);
    }

    // update alarm manager
    EpgAlarmManager.registerAlarm(context, epgAlarm);

    // update table
    EpgDetailAdapter epgDetailAdapter = (EpgDetailAdapter)rvDetails.getAdapter();
    epgDetailAdapter.notifyDataSetChanged();
  }

  /**
   * Sets a record timer on the TV at host and stores it locally. The database and network work
   * runs in doInBackground, while the dialog and the redraw run in onPostExecute on the UI thread.
   */
  private void createRecordTimer(final Context context,
                                 final String host,
                                 final EpgEvent epgEvent)
  {
    AsyncTask<Void, Void, Integer> timerTask = new AsyncTask<Void, Void, Integer>(){
      private final static int RESULT_OK = 0;
      private final static int RESULT_ALREADY_SET = 1;
      private final static int RESULT_FAILED = 2;

      @Override
      protected Integer doInBackground(Void... voids) {
        EpgRecordTimersTable epgRecordTimersTable =
          EpgDatabase.getInstance(context).getEpgRecordTimersTable();

        EpgRecordTimer epgRecordTimer = new EpgRecordTimer(epgEvent.eventId);
        epgRecordTimer.startTime = epgEvent.startTime;
        epgRecordTimer.endTime = epgEvent.endTime;

        // An event that already has a stored timer is not sent to the TV again. A null host means
        // no TV address could be resolved, which is reported as a failure.
        if (epgRecordTimersTable.contains(epgRecordTimer)) {
          return RESULT_ALREADY_SET;
        } else if (host == null) {
          return RESULT_FAILED;
        } else  {
          int remoteId =
            EpgRecordTimerManager.createRecordTimer(host, epgRecordTimer, epgEvent.station);
          // The id is set before it is checked, but the row is only inserted when the TV returned
          // an id other than -1 or 0, since both are treated as failure.
          epgRecordTimer.timerIdOnTv = remoteId;
          if (remoteId != -1 && remoteId != 0) {
            epgRecordTimer.id = epgRecordTimersTable.insert(epgRecordTimer);
            return RESULT_OK;
          } else {
            return RESULT_FAILED;
          }
        }
      }

      @Override
      protected void onPostExecute(Integer result) {
        // An existing timer is only logged, with no dialog shown; the list still redraws below.
        if (result == RESULT_ALREADY_SET) {
          Log.i("Record-----", "already set");
        }

        if (result == RESULT_FAILED) {
          showRecordTimerErrorDialog(context,
            R.string.error_message_createRecordTimer,
            R.string.error_title_createRecordTimer);
        }

        EpgDetailAdapter epgDetailAdapter = (EpgDetailAdapter)rvDetails.getAdapter();
        epgDetailAdapter.notifyDataSetChanged();
      }
    };

    timerTask.execute();
  }

  /**
   * Deletes the timer with id timerId on the TV known by udn. The UDN is turned into a host inside
   * doInBackground, so the lookup and the network call stay off the UI thread.
   */
  private void deleteRecordTimer(final Context context, final String udn, final int timerId)
  {
    AsyncTask<Void, Void, Integer> timerTask = new AsyncTask<Void, Void, Integer>() {
      private final static int RESULT_OK = 0;
      private final static int RESULT_FAILED = 1;
      private final static int OLD_SW_VERSION = 2;

      @Override
      protected Integer doInBackground(Void... voids) {
        // delete timer on tv
        String urlBase = MecaRemoteControl.getHost(udn);
        boolean success = EpgRecordTimerManager.deleteTimer(urlBase, timerId);

        return (success ? RESULT_OK : RESULT_FAILED);
      }

      @Override
      protected void onPostExecute(Integer result) {
        if (result == OLD_SW_VERSION) {
          int msgId = R.string.error_message_deleteRecordTimerManually;
          int titleId = R.string.error_title_incompleteDeletingRecordTimer;
          showRecordTimerErrorDialog(context, msgId, titleId);
        }

        if (result == RESULT_FAILED) {
          int msgId = R.string.error_message_deleteRecordTimer;
          int titleId = R.string.error_title_deleteRecordTimer;
          showRecordTimerErrorDialog(context, msgId, titleId);
        }

        // The list redraws whatever the result, so a row's timer state reflects the database as it
        // stands.
        EpgDetailAdapter epgDetailAdapter = (EpgDetailAdapter)rvDetails.getAdapter();
        epgDetailAdapter.notifyDataSetChanged();
      }
    };

    timerTask.execute();
  }

  private void initRecyclerView()
  {
    if (rvDetails == null) {
      return;
    }

    // A linear layout manager gives the details a single vertical column.
    rvDetails.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

    rvDetails.setLayoutManager(layoutManager);
  }

  /**
   * Returns the identifier stored for the only known TV set, or null when there are zero or
   * several. For example, with two stored TV sets no origin can be picked, and the callers stop
   * without showing anything.
   */
  private String loadOriginTvSet()
  {
    EpgDatabase dbService = EpgDatabase.getInstance(getContext());
    EpgTvSetsTable tvSetsTable = dbService.getEpgTvSetsTable();

    List<Integer> tvSetIds = tvSetsTable.getAll();

    // only a single known tv set counts as origin
    if (tvSetIds.size() != 1) {
      return null;
    }

    int tvSetId = tvSetIds.get(0);

    return tvSetsTable.get(tvSetId);
  }

  /**
   * Opens the internet timer either as a dialog in dual-pane layouts or as a RemoteTimerFragment
   * that replaces this fragment. Start and end times are multiplied by 1000L so the values become
   * milliseconds in long arithmetic. For example, 3000000 becomes 3000000000, which would overflow
   * an int.
   */
  private void openRemoteTimer(final EpgEvent epgEvent)
  {
    // prepare values
    long startTime = epgEvent.startTime * 1000L;
    long endTime = epgEvent.endTime * 1000L;
    // The container id is taken from this fragment's parent view, so the replacement fragment
    // lands in the same slot this fragment occupies.
    int containerId = ((ViewGroup)getView().getParent()).getId();

    // open remote timer
    if (ViewHelper.isDualPane(getContext())) {
      openRemoteTimerDialog(epgEvent, startTime, endTime);
    } else {
      Bundle args = new Bundle();
      args.putString("EPG_EVENTS_TITLE", epgEvent.title);
      args.putInt("EPG_EVENTS_STATION_UID", epgEvent.station);
      args.putLong("EPG_EVENTS_START_TIME", startTime);
      args.putLong("EPG_EVENTS_END_TIME", endTime);

      RemoteTimerFragment remoteTimerFragment = new RemoteTimerFragment();
      remoteTimerFragment.setArguments(args);

      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      fragmentManager.beginTransaction()
        .replace(containerId, remoteTimerFragment).commit();
    }
  }

  /**
   * Builds a semicolon-separated URL from the last synced activation key, the UTF-8 encoded title,
   * the station and the millisecond times, then loads it in a WebView inside a dialog.
   */
  private void openRemoteTimerDialog(final EpgEvent epgEvent,
                                     final long startTime, final long endTime)
  {
    String key = Preferences.getLastSynchedActivationKey(getContext());
    String title = epgEvent.title;
    int station = epgEvent.station;

    String epgEventUrl = "https://record.example/tv-app/home/login;";
    epgEventUrl += "key=" + key + ";";
    epgEventUrl += "title=" + StringHelper.encodeInUtf8(title) + ";";
    epgEventUrl += "station=" + station + ";";
    epgEventUrl += "startTime=" + startTime + ";";
    epgEventUrl += "endTime=" + endTime;

    final Dialog timerDialog = new Dialog(getActivity());
    timerDialog.setContentView(R.layout.dialog_webview);

    WebView mWebView = timerDialog.findViewById(R.id.webview);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setDomStorageEnabled(true);
    mWebView.loadUrl(epgEventUrl);
    // Returning true after loading the URL keeps every link the page follows inside this WebView
    // instead of handing it to another app.
    mWebView.setWebViewClient(new WebViewClient(){
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }
    });
    timerDialog.setCancelable(true);
    timerDialog.setTitle("Internet-Timer");
    timerDialog.show();
  }

  private void showCreateAlarmDialog(final Context context, final EpgEvent epgEvent)
  {
    Resources resources = context.getResources();
    String epgTitle = epgEvent.title;
    String message = String.format(resources.getString(R.string.dialog_message_createAlarm), epgTitle);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_title_createAlarm);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.button_text_create, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        createAlarm(context, epgEvent);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void showCreateInternetTimerDialog(final Context context, final EpgEvent epgEvent)
  {
    Resources resources = context.getResources();
    String epgTitle = epgEvent.title;
    String message = String.format(
      resources.getString(R.string.dialog_message_createInternetTimer), epgTitle);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_title_createRecordTimerEpg);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.button_text_create, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        startRemoteTimer(epgEvent);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);

    AlertDialog dialog = builder.create();
    dialog.show();

  }

  /**
   * The positive button resolves udnActiveTv to a host only when tapped, so createRecordTimer
   * receives the host current at that moment. That host may be null.
   */
  private void showCreateRecordTimerDialog(final Context context,
                                           final EpgEvent epgEvent,
                                           final String udnActiveTv)
  {
    Resources resources = context.getResources();
    String epgTitle = epgEvent.title;
    String message = String.format(resources.getString(R.string.dialog_message_createRecordTimerEpg), epgTitle);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_title_createRecordTimerEpg);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.button_text_create, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        String host = MecaRemoteControl.getHost(udnActiveTv);
        createRecordTimer(context, host, epgEvent);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void showRecordTimerErrorDialog(final Context context, final int msgId, final int titleId)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(titleId);
    builder.setMessage(msgId);
    builder.setPositiveButton(android.R.string.ok, null);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * An empty activation key means no internet timer has been synced, so an error is shown instead
   * of opening the page.
   */
  private void startRemoteTimer(final EpgEvent epgEvent)
  {
    String activationKey = Preferences.getLastSynchedActivationKey(getContext());
    if (activationKey.equals("")) {
      int message = R.string.error_message_noSyncedInternetTimer;
      int title = R.string.error_title_syncInternetTimer;

      showRecordTimerErrorDialog(getContext(), message, title);
    } else {
      openRemoteTimer(epgEvent);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_epg_detail, container, false);

    rvDetails = view.findViewById(R.id.detail_list);

    initRecyclerView();

    return view;
  }

  /**
   * Does nothing if the view does not exist yet. Subclasses must therefore call it after
   * onCreateView, for example from onViewCreated.
   */
  protected void setDetailsAdapter(final EpgDetailAdapter adapter)
  {
    if (rvDetails != null) {
      rvDetails.setAdapter(adapter);
    }
  }

  /**
   * Inner, non-static class so its handlers can reach this fragment's context, dialogs, database
   * helpers and rvDetails.
   */
  public class EpgEventActionListener implements EpgDetailAdapter.OnEpgActionListener
  {

    @Override
    public void onCreateEpgAlarm(EpgEvent epgEvent)
    {
      if (epgEvent != null) {
        showCreateAlarmDialog(getContext(), epgEvent);
      }
    }

    /**
     * Picks the timer path. If the primary TV differs from the stored TV set, or no TV is primary
     * but a network is up, it offers the internet timer; otherwise it offers a direct timer on the
     * stored TV set. Without exactly one stored TV set it returns silently.
     */
    @Override
    public void onCreateEpgRecordTimer(EpgEvent epgEvent)
    {
      Context context = getContext();
      String activeUdn = TvList.getPrimaryUdn();
      String originTvSetUdn = loadOriginTvSet();
      if (originTvSetUdn == null) {
        return;
      }

      // For example, primary "A" with stored "B" gives the internet timer, while primary "A" with
      // stored "A" falls through to the direct timer.
      if ((activeUdn != null) && (originTvSetUdn.equals(activeUdn) == false)) {
        // create internet-timer
        showCreateInternetTimerDialog(context, epgEvent);
      } else if (hasNetworkConnection(context) && (activeUdn == null)) {
        // create internet-timer
        showCreateInternetTimerDialog(context, epgEvent);
      } else if (epgEvent != null) {
        // create normal timer
        showCreateRecordTimerDialog(context, epgEvent, originTvSetUdn);
      }
    }

    @Override
    public void onCreateSharingContent(EpgEvent epgEvent)
    {
      final Context context = getContext();
      Resources resources = context.getResources();
      String title = String.format(resources.getString(R.string.action_share));
      String text =
        String.format(resources.getString(R.string.action_share_text),
                      epgEvent.title,
                      epgEvent.getStartTime(),
                      epgEvent.getEndTime());

      final Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      // Add data to the intent, the receiving app will decide what to do with it.
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);

      // Lists every activity that accepts plain-text ACTION_SEND. Titles are added in the same
      // order, so the index tapped in the dialog selects the matching ResolveInfo.
      final List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
      List<String> titles = new ArrayList<>();
      for (ResolveInfo app : activities) {
        titles.add(app.loadLabel(getContext().getPackageManager()).toString());
      }

      // create chooser dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

      builder.setTitle(title);
      builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
          ResolveInfo activity = activities.get(item);
          // Setting the package sends the intent only to the app the user picked.
          sendIntent.setPackage(activity.activityInfo.packageName);
          getContext().startActivity(sendIntent);
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }

    @Override
    public void onRemoveEpgAlarm(EpgEvent epgEvent)
    {
      Context context = getContext();
      EpgAlarmsTable epgAlarmsTable = EpgDatabase.getInstance(context).getEpgAlarmsTable();
      // Looks up the stored alarm by event id, removes it from the table and cancels it in
      // EpgAlarmManager, keeping both in step.
      EpgAlarm epgAlarm = epgAlarmsTable.getAlarmForEventId(epgEvent.eventId);
      epgAlarmsTable.remove(epgAlarm);

      EpgAlarmManager.cancelAlarm(context, epgAlarm);

      EpgDetailAdapter epgDetailAdapter = (EpgDetailAdapter)rvDetails.getAdapter();
      epgDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Deleting is allowed only when a TV is primary and it is the single stored TV set, since the
     * timer exists on that TV. Otherwise an error dialog is shown, or, when no origin exists,
     * nothing happens.
     */
    @Override
    public void onRemoveEpgRecordTimer(EpgEvent epgEvent)
    {
      EpgDatabase epgDb = EpgDatabase.getInstance(getContext());
      Context context = getContext();
      String activeUdn = TvList.getPrimaryUdn();
      String originTvSetUdn = loadOriginTvSet();

      if (activeUdn == null) {
        int msg = R.string.error_message_deleteRecordTimer;
        int title = R.string.error_title_deleteRecordTimer;
        showRecordTimerErrorDialog(context, msg, title);
        return;
      }

      if (originTvSetUdn == null) {
        return;
      }

      if (originTvSetUdn.equals(activeUdn) == false) {
        int msg = R.string.error_message_deleteRecordTimerTvDiff;
        int title = R.string.error_title_deleteRecordTimer;
        showRecordTimerErrorDialog(context, msg, title);
        return;
      }

      EpgRecordTimersTable recordTimersTable = epgDb.getEpgRecordTimersTable();
      EpgRecordTimer epgRecordTimer = recordTimersTable.getRecordTimerForEventId(epgEvent.eventId);

      if (epgRecordTimer == null) {
        return;
      }

      int timerId = epgRecordTimer.timerIdOnTv;

      // A timerIdOnTv of 0 is treated as having no timer on the TV, so nothing is deleted.
      if (timerId == 0) {
        return;
      }

      // delete timer on tv
      deleteRecordTimer(context, originTvSetUdn, timerId);


      // delete record-timer in database
      recordTimersTable.removeRecordTimerForEventId(epgEvent.eventId);

      // update table
      EpgDetailAdapter epgDetailAdapter = (EpgDetailAdapter)rvDetails.getAdapter();
      epgDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Counts a network as available when the active network is connected or still connecting. With
     * no active network the result is false.
     */
    private boolean hasNetworkConnection(final Context context)
    {
      ConnectivityManager cm = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

      return (activeNetwork != null) &&
        activeNetwork.isConnectedOrConnecting();
    }
  }
}
