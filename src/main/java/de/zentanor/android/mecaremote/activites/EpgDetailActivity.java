/*
 * Hosts one EPG detail fragment under a toolbar. onCreate picks the fragment from the intent
 * action, passes the intent extras unchanged as its arguments and puts it into content_settings.
 * The Up button just finishes the screen.
 */
package de.zentanor.android.mecaremote.activites;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgDetailFragment;
import de.zentanor.android.mecaremote.fragments.EpgEventListDetailFragment;
import de.zentanor.android.mecaremote.fragments.EpgSingleEventDetailFragment;

/**
 * Shows EPG details in one-pane mode. ACTION_SHOW_EVENT_LIST lists a station's events from a start
 * time (extras arg_station, arg_start_time), ACTION_SHOW_SINGLE_EVENT shows one event (extra
 * arg_event_id). The extras are handed to the fragment as its arguments.
 */
public class EpgDetailActivity extends AppCompatActivity {

    public static final String ACTION_SHOW_EVENT_LIST = "action_show_event_list";
    public static final String ACTION_SHOW_SINGLE_EVENT = "action_show_single_event";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout is reused for its toolbar_actionbar and its content_settings
        // container.
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_title_epg);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a restore the FragmentManager brings back the shown fragment, which may be the
        // remote timer that EpgDetailFragment put into the same container.
        if (savedInstanceState == null) {
            EpgDetailFragment fragment;
            // Any other action, including none, shows the event list.
            if (ACTION_SHOW_SINGLE_EVENT.equals(getIntent().getAction())) {
                fragment = new EpgSingleEventDetailFragment();
            } else {
                fragment = new EpgEventListDetailFragment();
            }
            // getExtras is null when the intent carries no extras, and the fragment then gets no
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_settings, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to whatever started it, rather than navigating to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
