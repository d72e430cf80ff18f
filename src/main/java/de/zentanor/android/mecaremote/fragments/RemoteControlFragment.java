/*
 * Hosts the remote control screen: four tabs that switch one content area between the remote pad,
 * function keys, station list and web link views. onCreateView builds the FlipViewManager, whose
 * creator makes the view for each tab id, and then the ManualTabHost, which flips views on
 * selection and restores the last tab. That order matters because setTab does nothing while either
 * object is null. The selected tab id survives recreation through the saved instance state, and
 * the function key order is saved when that view is left and on pause and resume.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.TextInputDialogFragment;
import de.zentanor.android.mecaremote.views.widgets.FlipViewManager;
import de.zentanor.android.mecaremote.views.widgets.FunctionKeysView;
import de.zentanor.android.mecaremote.views.widgets.FunctionsView;
import de.zentanor.android.mecaremote.views.widgets.ManualTabHost;
import de.zentanor.android.mecaremote.views.widgets.RcView;
import de.zentanor.android.mecaremote.views.widgets.StationsView;

public class RemoteControlFragment extends Fragment {

    private static final String LAST_TAB = "lastTabId";

    /**
     * Holds the latest function keys view the creator built; it stays null until that tab has been
     * shown.
     */
    FunctionKeysView functionKeysView;

    /**
     * Zero until it is restored or the user picks a tab; setTab maps any unknown id, including
     * zero, to the remote pad tab.
     */
    private int lastTabId;
    private ManualTabHost tabHost;
    private FlipViewManager vm;

    private void initFlipViewManager(View rootView) {
        RelativeLayout container = rootView.findViewById(R.id.tab_content);

        vm = new FlipViewManager();
        vm.setLayout(container);
        vm.setOnViewCreator(new FlipViewManager.OnViewCreator() {
            @Override
            public View onCreateView(int viewId) {
                Context context = getContext();
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // Without a context, as when the fragment is detached, the creator returns null
                // instead of a view.
                if (context == null) {
                    return null;
                }
                switch (viewId) {
                    case R.id.tabStations:
                        StationsView stationsView = new StationsView(context);
                        stationsView.setActivity(activity);
                        return stationsView;
                    case R.id.tabFunctions:
                        functionKeysView = new FunctionKeysView(context);
                        functionKeysView.setActivity(activity);
                        return functionKeysView;
                    case R.id.tabWebLinks:
                        FunctionsView funcView = new FunctionsView(context);
                        funcView.setActivity(activity);
                        return funcView;
                    default:
                        // The remote pad tab and any unknown id both get an RcView.
                        return new RcView(context);
                }
            }
        });
    }

    private void initTabHost(View rootView) {
        LinearLayout tabs = rootView.findViewById(R.id.tabs);
        tabHost = new ManualTabHost(getActivity(), tabs, new ManualTabHost.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int id) {
                // Reselecting the visible tab neither flips the view nor saves anything.
                if (id == vm.getCurrentViewId()) {
                    return;
                }

                // Save the current order of the function keys before leaving their view.
                View currentView = vm.getCurrentView();
                // Compares references. functionKeysView is null until the function keys tab has
                // been built.
                if (currentView == functionKeysView && functionKeysView != null) {
                    functionKeysView.saveCurrentOrder();
                }

                vm.flipToView(id);
                // Only user selections update lastTabId; setTab leaves it unchanged, so a fallback
                // to the pad tab is not remembered.
                lastTabId = id;
            }
        });
        tabHost.addTab(R.id.tabSwipe, R.drawable.ic_tab_swipe, "Fernbedienung");
        tabHost.addTab(R.id.tabFunctions, R.drawable.ic_tab_preferred, "Funktionstasten");
        tabHost.addTab(R.id.tabStations, R.drawable.ic_tab_stations, "Senderliste");
        tabHost.addTab(R.id.tabWebLinks, R.drawable.ic_tab_web, "Weblinks");

        // Runs after tabHost is assigned, so the restored tab is flipped to and highlighted right
        // away.
        setTab(lastTabId);
    }

    private void setTab(int tabId) {
        if ((vm == null) || (tabHost == null)) {
            return;
        }

        switch (tabId) {
            case R.id.tabFunctions:
            case R.id.tabSwipe:
            case R.id.tabStations:
            case R.id.tabWebLinks:
                break;
            default:
                // Example: on a fresh start nothing is restored, lastTabId is 0, and the pad tab
                // is shown.
                tabId = R.id.tabSwipe;
        }
        vm.flipToView(tabId);
        tabHost.highlightTab(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Clears any orientation lock so this screen follows device rotation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (savedInstanceState != null) {
            // A missing key gives 0, which setTab turns into the pad tab.
            lastTabId = savedInstanceState.getInt(LAST_TAB, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.remote_control, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remote_control, container, false);

        // Must run before initTabHost, whose final setTab call needs vm.
        initFlipViewManager(rootView);
        initTabHost(rootView);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item goes to the superclass for default handling.
        if (item.getItemId() == R.id.send_text) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            TextInputDialogFragment dialogFragment = new TextInputDialogFragment();
            // The dialog is shown through the activity's fragment manager under a fixed tag.
            dialogFragment.show(fragmentManager, "TextInputDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Save the current order of the function keys.
        View currentView = vm.getCurrentView();
        // vm is set in onCreateView, which runs before the fragment can pause.
        if (currentView == functionKeysView && functionKeysView != null) {
            functionKeysView.saveCurrentOrder();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Save the current order of the function keys.
        View currentView = vm.getCurrentView();
        if (currentView == functionKeysView && functionKeysView != null) {
            functionKeysView.saveCurrentOrder();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the id of the last tab the user picked, which onCreate reads back.
        outState.putInt(LAST_TAB, lastTabId);
        super.onSaveInstanceState(outState);
    }

    public void reloadFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            // Two transactions: in one, the fragment manager cancels the detach against the attach.
            fragmentManager.beginTransaction().detach(this).commit();
            fragmentManager.beginTransaction().attach(this).commit();
        }
    }
}
