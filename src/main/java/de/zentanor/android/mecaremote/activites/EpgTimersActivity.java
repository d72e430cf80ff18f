/*
 * Shows EpgTimersFragment under a toolbar with the timers title, and closes on Up.
 */
package de.zentanor.android.mecaremote.activites;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgTimersFragment;

/**
 * Lists the events that have a reminder or a record timer (EpgTimersFragment).
 */
public class EpgTimersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_epgTimers);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Added only on a fresh start. After a restore the FragmentManager has brought the
        // fragment back, and replacing it would swap in a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_settings, new EpgTimersFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
