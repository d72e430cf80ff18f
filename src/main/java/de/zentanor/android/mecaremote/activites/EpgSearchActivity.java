/*
 * Lets the user search EPG events by title. onCreate puts a SearchView into the action bar and
 * finds or adds an EpgSearchListFragment in content_settings. Query text goes through
 * SearchEventsListener to searchListFragment.searchEvents. SearchListCallbacks turns a tapped
 * result into an EpgDetailActivity intent for that single event. Both inner classes use the
 * searchListFragment field, so it must be set in onCreate before any query or tap arrives.
 */
package de.zentanor.android.mecaremote.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgListFragment;
import de.zentanor.android.mecaremote.fragments.EpgSearchListFragment;
import de.zentanor.android.mecaremote.fragments.EpgSingleEventDetailFragment;

/**
 * Searches the stored EPG by event title. The search field sits in the toolbar, the results in an
 * EpgSearchListFragment, and a tapped result opens in EpgDetailActivity.
 */
public class EpgSearchActivity extends AppCompatActivity {

    /**
     * Set in onCreate, either to the restored fragment or to a new one, and used by both listener
     * classes.
     */
    private EpgSearchListFragment searchListFragment;

    private class SearchListCallbacks implements EpgListFragment.EpgListCallbacks {

        @Override
        public void onEpgEventClicked(int itemPos) {
            // Date headers have no event.
            EpgEvent event = searchListFragment.getEpgEvent(itemPos);
            if (event == null) {
                return;
            }
            Intent intent = new Intent(EpgSearchActivity.this, EpgDetailActivity.class);
            intent.setAction(EpgDetailActivity.ACTION_SHOW_SINGLE_EVENT);
            // Only the event id travels in the intent, under the key the single-event fragment
            // reads as its argument.
            intent.putExtra(EpgSingleEventDetailFragment.ARG_EVENT_ID, event.eventId);
            startActivity(intent);
        }

        @Override
        public void onEpgEventLongClicked(int itemPos) {
            // no action here.
        }

        @Override
        public void onEpgListUpdated() {
            // no action here.
        }

        @Override
        public void onFirstEpgEventLoaded() {
            // no action here.
        }
    }

    /**
     * Like the station search: typing searches from 3 characters on, submitting any text.
     */
    private class SearchEventsListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String query) {
            // Fewer than three characters start no search and leave the last results shown: "ta"
            // does nothing, "tat" searches.
            if (query.length() >= 3) {
                searchListFragment.searchEvents(query);
            }
            // Returning false leaves any default handling to the SearchView.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty submit is ignored, but a single character is enough here.
            if (query.length() != 0) {
                searchListFragment.searchEvents(query);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is no search field, and no query can reach the list.
        if (actionBar != null) {
            SearchView searchView = new SearchView(actionBar.getThemedContext());
            // The field is shown expanded, so it is ready for typing without first tapping an
            // icon.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchEventsListener());
            actionBar.setCustomView(searchView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a restore the FragmentManager has already brought the list back.
        searchListFragment = (EpgSearchListFragment) getSupportFragmentManager().findFragmentById(R.id.content_settings);
        // The cast assumes content_settings only ever holds this list fragment in this activity.
        if (searchListFragment == null) {
            searchListFragment = new EpgSearchListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_settings, searchListFragment).commit();
        }
        // Set on every onCreate, after a restore too, so taps and updates reach this activity
        // instance.
        searchListFragment.setEpgListCallbacks(new SearchListCallbacks());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
