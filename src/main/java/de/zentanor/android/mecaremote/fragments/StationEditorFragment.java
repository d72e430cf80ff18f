/*
 * Hosts the station-list editor: a tab strip and pager with one StationListFragment per station
 * list, plus menu actions to search, add or remove favorite lists, and sync the table with the TV.
 * The TV exchange runs on background tasks: StationTableReceiver loads the table from the primary
 * TV's host and StationTableSender pushes the local one back. Both resolve the host from TvList's
 * primary UDN first. The shared fields hasStationList and selectedStationList drive which menu
 * actions are enabled and which page is shown. onCreateView must bind the views before
 * onViewCreated wires the pager, and onCreateOptionsMenu must have run before enableMenuActions
 * touches the items.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.NewFavListDialogFragment;
import de.zentanor.android.mecaremote.fragments.dialogfragments.RemoveFavListDialogFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.TabsAdapter;

public class StationEditorFragment extends Fragment {

  /**
   * Bundle key under which onSaveInstanceState stores the selected tab index and onCreate reads it
   * back.
   */
  private static final String STATE_SELECTED_STATION_LIST = "selected_station_list";
  private MenuItem itemNewFavList;
  private MenuItem itemRemoveFavList;
  private MenuItem itemSearch;
  private MenuItem itemSync;
  private LinearLayout emptyView;
  private ProgressBar progressBar;
  /**
   * Set by a successful receive or by onResume finding lists already loaded; onPrepareOptionsMenu
   * reads it to enable or disable the favorite-list actions.
   */
  private boolean hasStationList;
  private StationList stationList;
  /**
   * Index of the selected pager page; without saved state it starts at 0, and onTabSelected
   * updates it.
   */
  private int selectedStationList;
  private TabLayout tabLayout;
  private TabLayout.TabLayoutOnPageChangeListener onPageChangeListener;
  private ViewPager viewPager;

  /**
   * The limit is per list type: with 8 lists of that type already present the dialog shows and
   * nothing is created. After a successful add the tab names are reloaded; a false result from
   * StationTable is reported as a name error.
   */
  private void createNewFavList(String name, int type) {
    Context context = getContext();
    if (StationTable.getStationListCountByType(type) >= 8) {
      showErrorDialog(context, R.string.error_title_newFavoriteList, R.string.error_message_maxFavoriteLists);
      return;
    }

    // try to add new favorite list and update the tabs
    if (StationTable.newFavList(name, type)) {
      initStationListTabs(StationTable.getStationListNames());
      Toast.makeText(context, R.string.toast_newFavoriteList, Toast.LENGTH_SHORT).show();
    } else {
      showErrorDialog(context, R.string.error_title_newFavoriteList, R.string.error_message_favoriteListName);
    }
  }

  /**
   * Assumes onCreateOptionsMenu has already run, since all four items are assigned there.
   */
  private void enableMenuActions(boolean enabled) {
    itemSync.setEnabled(enabled);
    itemSearch.setEnabled(enabled);
    itemNewFavList.setEnabled(enabled);
    itemRemoveFavList.setEnabled(enabled);
  }

  /**
   * Returns without wiring anything if the views are missing. The adapter must be set before
   * setupWithViewPager so the tabs can be built from its pages; the page listener is kept in a
   * field so onDestroyView can remove it.
   */
  private void initTabLayout() {
    if (tabLayout == null || viewPager == null) return;

    // add listener to update tabs when page changes programmatically
    onPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
    TabsAdapter tabsAdapter = new TabsAdapter(getChildFragmentManager());
    viewPager.setAdapter(tabsAdapter);
    viewPager.addOnPageChangeListener(onPageChangeListener);

    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // nothing
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Compared with selectedStationList to tell selecting a new tab apart from choosing the
        // list already shown.
        int selectedTabIndex = tab.getPosition();

        // selecting the already selected station list scrolls to the top of the list
        if (selectedTabIndex == selectedStationList) {
          StationListFragment fragment = getCurrentStationList();
          if (fragment != null) fragment.scrollToTop();
        } else {
          // if another tab selected, update current fragment (finish actionMode) and select new station list
          updateCurrentStationList();
          viewPager.setCurrentItem(selectedTabIndex);
          selectedStationList = selectedTabIndex;
          // collapse menuRemove action view, because fav list to be removed is changed
          if (selectedStationList == 0 && itemRemoveFavList != null) {
            itemRemoveFavList.collapseActionView();
          }
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // nothing
      }
    });

    tabLayout.setupWithViewPager(viewPager);
  }

  /**
   * Refuses when the list's type has at most one list, so each type keeps at least one; e.g. with
   * two lists of that type one may go. After removal the tab names are reloaded and the adapter is
   * reset so pages are rebuilt without the removed list. A false result gives no message.
   */
  private void removeFavList(int selectedItem) {
    int favoriteListType = StationTable.getStationListType(selectedItem);
    Context context = getContext();

    if (StationTable.getStationListCountByType(favoriteListType) <= 1) {
      showErrorDialog(context, R.string.error_title_removeFavoriteList, R.string.error_message_minFavoriteLists);
      return;
    }

    // try to remove favorite list and update the tabs
    if (StationTable.removeFavList(selectedItem)) {
      initStationListTabs(StationTable.getStationListNames());
      updateStationListTabs();
      Toast.makeText(context, R.string.toast_removeFavoriteList, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A null UDN and a UDN whose host cannot be resolved both end in the same sync error dialog and
   * no task is started.
   */
  private void sendStationTableToTv(String udn) {
    String host = null;
    if (udn != null) host = MecaRemoteControl.getHost(udn);

    if (host == null) {
      showErrorDialog(getActivity(), R.string.error_title_sync, R.string.error_message_sync);
      return;
    }

    new StationTableSender().execute(host);
  }

  private void showCreateNewFavListDialog() {
    NewFavListDialogFragment newFavListDialogFragment = new NewFavListDialogFragment();
    newFavListDialogFragment.setOnNewFavListValuesEnteredListener(
        (listName, listType) -> createNewFavList(listName, listType));
    newFavListDialogFragment.show(getChildFragmentManager(), "NewFavListDialogFragment");
  }

  /**
   * Static so other code can show the same dialog; the OK button has no listener and only
   * dismisses it.
   */
  public static void showErrorDialog(Context context, int title, int message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, null);
    builder.create().show();
  }

  private void showRemoveFavListDialog() {
    RemoveFavListDialogFragment removeFavListDialogFragment = new RemoveFavListDialogFragment();
    removeFavListDialogFragment.setOnFavListIndexSelectedListener((selectedItem) -> removeFavList(selectedItem));
    removeFavListDialogFragment.show(getChildFragmentManager(), "RemoveFavListDialogFragment");
  }

  private void showSyncStationTableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.dialog_title_syncStationTable);
    builder.setMessage(R.string.dialog_message_syncStationTable);

    builder.setPositiveButton(R.string.button_text_sync, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        StationEditorFragment.this.synchronizeStationTable();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.create().show();
  }

  /**
   * The direction depends on the local table: with one or more lists the table is sent to the TV,
   * with none it is received from it, so the first sync on an empty editor fetches.
   */
  private void synchronizeStationTable() {
    String udn = TvList.getPrimaryUdn();

    if (StationTable.getStationListCount() > 0) {
      sendStationTableToTv(udn);
    } else {
      receiveStationTable(udn);
    }
  }

  private void updateCurrentStationList() {
    StationListFragment fragment = getCurrentStationList();
    if (fragment != null) fragment.refreshActionMode();
  }

  /**
   * Asks the adapter for the item at the current pager position; the cast assumes every page is a
   * StationListFragment.
   */
  public StationListFragment getCurrentStationList() {
    PagerAdapter adapter = viewPager.getAdapter();
    // get the fragment of the current pager item from the adapter
    return (StationListFragment) adapter.instantiateItem(viewPager, viewPager
        .getCurrentItem());
  }

  /**
   * An empty name array leaves the tabs as they are. The stored index is restored only when it
   * fits the new page count, e.g. index 5 with three lists keeps the pager where it was.
   */
  public void initStationListTabs(String[] stationListNames) {
    if (stationListNames.length == 0) return;

    if (viewPager != null) {
      TabsAdapter tabsAdapter = ((TabsAdapter) viewPager.getAdapter());
      // update the station list names
      tabsAdapter.setStationListNames(stationListNames);
      // update the tab layout to reflect the changes
      tabLayout.setupWithViewPager(viewPager);

      // make TabLayout appear
      ViewHelper.setViewVisible(tabLayout, true);

      // set the current page
      int currentPagerItem = selectedStationList;
      if (currentPagerItem >= 0 && currentPagerItem < viewPager.getAdapter().getCount()) {
        viewPager.setCurrentItem(currentPagerItem);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    if (savedInstanceState != null) {
      // A saved bundle lacking the key selects index 2, the same page a fresh receive selects.
      selectedStationList = savedInstanceState.getInt(STATE_SELECTED_STATION_LIST, 2);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.station_editor, menu);
    itemSync = menu.findItem(R.id.sync_table);
    itemSearch = menu.findItem(R.id.search);
    itemNewFavList = menu.findItem(R.id.newFavList);
    itemRemoveFavList = menu.findItem(R.id.removeFavList);

    // One listener instance serves both the query callbacks and, through the expand listener
    // below, the collapse callback.
    final SearchStationListener searchStationListener = new SearchStationListener();

    // action expansion listener for search menu item
    itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

      @Override
      public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return searchStationListener.onMenuItemActionCollapse(menuItem);
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Returning true lets the search view expand.
        return true;
      }
    });

    // initialize query text listener
    SearchView searchView = (SearchView) itemSearch.getActionView();
    searchView.setOnQueryTextListener(searchStationListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_stationeditor, container, false);

    progressBar = view.findViewById(R.id.sync_progress);
    emptyView = view.findViewById(R.id.empty_view);
    tabLayout = view.findViewById(R.id.tabs);
    viewPager = view.findViewById(R.id.viewpager);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Uses the listener stored by initTabLayout so the pager does not keep calling into this
    // fragment's old tab layout.
    viewPager.removeOnPageChangeListener(onPageChangeListener);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.sync_table:
        showSyncStationTableDialog();
        return true;
      case R.id.newFavList:
        showCreateNewFavListDialog();
        return true;
      case R.id.removeFavList:
        showRemoveFavListDialog();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Invoked again after each invalidateOptionsMenu call made by onResume or the receiver.
    MenuItem menuRemove = menu.findItem(R.id.removeFavList);
    MenuItem menuNew = menu.findItem(R.id.newFavList);

    // hasStationList is set once a table is there (a finished receive, or one already loaded on
    // resume). Until then both list actions stay disabled.
    if (!hasStationList) {
      menuNew.setEnabled(false);
      menuRemove.setEnabled(false);
    } else {
      menuNew.setEnabled(true);
      menuRemove.setEnabled(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // With no lists in the table a receive starts on every resume; otherwise the loaded table is
    // shown and the saved page reselected when it is within range.
    if (StationTable.getStationListCount() == 0) {
      String udn = TvList.getPrimaryUdn();
      receiveStationTable(udn);
    } else{
      // the list actions, prepared while no table was there, follow hasStationList again
      if (!hasStationList) getActivity().invalidateOptionsMenu();
      hasStationList = true;
      ViewHelper.setViewVisible(emptyView, false);
      initStationListTabs(StationTable.getStationListNames());
      if (selectedStationList < viewPager.getAdapter().getCount()){
        viewPager.setCurrentItem(selectedStationList);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // save which station list is selected
    outState.putInt(STATE_SELECTED_STATION_LIST, selectedStationList);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Button btnLoadStationTable = view.findViewById(R.id.btn_load_station_table);
    // Lets the user retry loading from the empty view; it uses the same path and error dialog as
    // onResume.
    btnLoadStationTable.setOnClickListener((v) -> receiveStationTable(TvList.getPrimaryUdn()));

    initTabLayout();
  }

  /**
   * Same host resolution as sendStationTableToTv, with the loading error dialog instead of the
   * sync one.
   */
  public void receiveStationTable(String udn) {
    String host = null;
    if (udn != null) host = MecaRemoteControl.getHost(udn);

    if (host == null) {
      showErrorDialog(getActivity(), R.string.error_title_loadingStationTable, R.string.error_message_loadingStationTable);
      return;
    }

    new StationTableReceiver().execute(host);
  }

  /**
   * update the station list tabs
   */
  public void updateStationListTabs() {
    // Setting the adapter to null and back drops the existing pages so the pager builds them again
    // from the adapter.
    TabsAdapter tabsAdapter = (TabsAdapter) this.viewPager.getAdapter();
    // reset the adapter so the pages are recreated
    this.viewPager.setAdapter(null);
    this.viewPager.setAdapter(tabsAdapter);
  }

  private class SearchStationListener
      implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    /**
     * Does nothing when there is no current page; finishActionMode is true only for submitted
     * queries.
     */
    private void doSearch(String query, boolean finishActionMode) {
      StationListFragment currentStationList = getCurrentStationList();
      if (currentStationList == null) {
        return;
      }

      currentStationList.searchStations(query);

      if (finishActionMode) {
        currentStationList.refreshActionMode();
      }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
      StationListFragment stationList = getCurrentStationList();
      if (stationList != null) stationList.refreshActionMode();

      return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
      return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
      // Typing searches only from three characters on, so one or two letters leave the list as it
      // is; returning false keeps the search view's default handling.
      if (query.length() >= 3) {
        doSearch(query, false);
      }
      return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
      // A submitted query of any non-empty length is searched; an empty one only collapses the
      // view.
      if (query.length() != 0) {
        doSearch(query, true);
      }

      // collapse the item search view
      MenuItemCompat.collapseActionView(itemSearch);
      return false;
    }
  }

  /**
   * Sends the local StationTable to the Tv
   */
  private class StationTableSender extends AsyncTask<String, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      // All four menu actions stay disabled while the send runs, so a second sync or list edit
      // cannot start meanwhile.
      enableMenuActions(false);
      ViewHelper.setViewVisible(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // Runs off the main thread; the result reports whether StationTable sent the table to that
      // host.
      return StationTable.sendStationTable(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean successful) {
      // a fragment left or recreated meanwhile has no context and views to show the result in
      if (!isAdded()) return;
      Context context = getContext();

      ViewHelper.setViewVisible(progressBar, false);

      if (!successful) {
        showErrorDialog(context, R.string.error_title_sync, R.string.error_message_sync);
      } else {
        Toast.makeText(context, R.string.toast_stationTableSyncSuccessful, Toast.LENGTH_SHORT).show();
      }
      // Re-enabled after the result is shown, whether the send worked or not.
      enableMenuActions(true);
    }
  }

  private class StationTableReceiver extends AsyncTask<String, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      // Unlike the sender, the receiver leaves the menu actions enabled and only swaps the empty
      // view for the progress bar.
      ViewHelper.setViewVisible(progressBar, true);
      ViewHelper.setViewVisible(emptyView, false);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // Empty parameters or a null host give false instead of calling StationTable.
      return params.length != 0 && params[0] != null && StationTable.receiveStationTable(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean successful) {
      // A fragment left or recreated meanwhile has no views or context to show the result in, so
      // the result is dropped.
      if (!isAdded()) return;
      // The tabs and the empty view are shown in opposite states: tabs on success, the empty view
      // with its load button on failure.
      ViewHelper.setViewVisible(tabLayout, successful);
      ViewHelper.setViewVisible(emptyView, !successful);
      ViewHelper.setViewVisible(progressBar, false);

      if (successful) {
        hasStationList = true;
        initStationListTabs(StationTable.getStationListNames());
        // select the third station list when there is one
        if (StationTable.getStationListCount() > 2) {
          // Moving the pager also moves the tab selection through the page listener, which passes
          // through onTabSelected and updates selectedStationList; with two or fewer lists the
          // page chosen by initStationListTabs stays.
          if(viewPager != null) viewPager.setCurrentItem(2);
        }
      } else {
        hasStationList = false;
        showErrorDialog(getContext(), R.string.error_title_loadingStationTable, R.string.error_message_loadingStationTable);
      }
      // the list actions follow hasStationList
      if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }
  }
}
