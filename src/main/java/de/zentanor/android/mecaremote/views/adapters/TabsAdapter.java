/*
 * Pages one StationListFragment per station list name and titles the tabs with those names. names
 * starts empty, so there are no pages until setStationListNames supplies them and notifies the
 * pager.
 */
package de.zentanor.android.mecaremote.views.adapters;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.zentanor.android.mecaremote.fragments.StationListFragment;

public class TabsAdapter extends FragmentStatePagerAdapter {

    private String[] names = new String[0];

    public TabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // just pass in the index of the list to create the appropriate fragment
        args.putInt("arg_station_list_index", position);

        Fragment f = new StationListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return names[position];
    }

    @Override
    public Parcelable saveState() {
        // Returning null keeps no fragment states in the pager's saved state.
        return null;
    }

    public void setStationListNames(String[] names) {
        this.names = names;
        notifyDataSetChanged();
    }
}
