/*
 * Supplies one pager page per start time, each a new EpgEventsFragment that receives its start
 * time as the arg_start_time argument. Page titles come from the same list. A start time at or
 * before the current second is titled as the now tab; a later one is titled as a time range.
 * setStartTimes replaces the list and makes the pager rebuild.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.zentanor.android.library.mecarc.EpgEvent;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.EpgEventsFragment;
import de.zentanor.android.mecaremote.fragments.EpgEventsListFragment;

import java.util.ArrayList;
import java.util.List;

public class EpgEventsFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<Integer> startTimes = new ArrayList<>();

    public EpgEventsFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return startTimes.size();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("arg_start_time", startTimes.get(position));

        Fragment fragment = new EpgEventsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int startTime = startTimes.get(position);
        // Start times are compared as seconds against the current time in seconds. Example: with
        // FUTURE_INTERVAL_LENGTH L, a future start time t is titled formatTime(t) - formatTime(t +
        // L).
        if (startTime <= System.currentTimeMillis() / 1000) {
            return context.getResources().getString(R.string.tab_title_now);
        }
        return EpgEvent.formatTime(startTime) + " - " + EpgEvent.formatTime(startTime + EpgEventsListFragment.FUTURE_INTERVAL_LENGTH);
    }

    /**
     * Update start times list of the pager adapter.
     *
     * @param startTimes list of start times to display
     */
    public void setStartTimes(List<Integer> startTimes) {
        // The caller's list itself is kept, not copied. notifyDataSetChanged makes the pager read
        // getCount and the page titles again.
        this.startTimes = startTimes;
        notifyDataSetChanged();
    }
}
