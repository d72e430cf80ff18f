package de.zentanor.android.mecaremote.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.zentanor.android.mecaremote.R;

/**
 * Base class for a list fragment with an optional detail pane. Subclasses must set isTwoPane in
 * onCreateView, before any detail fragment is set.
 */
public abstract class EpgTwoPaneFragment extends Fragment {

    private static final String STATE_LAST_SELECTED_DETAIL = "state_last_selected_detail";

    /**
     * Flag set when fragment is loaded in two-pane mode.
     */
    protected boolean isTwoPane;

    // Position of last selected detail.
    protected int lastSelectedDetail = -1;

    /**
     * Returns the detail fragment used to show EPG details.
     *
     * @return Fragment to show EPG details.
     */
    protected EpgDetailFragment getDetailFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Returns null while the detail container holds no fragment. It fails with a cast error if
        // the fragment there is not an EpgDetailFragment.
        return (EpgDetailFragment) fragmentManager.findFragmentById(R.id.item_detail_container);
    }

    protected EpgListFragment getListFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Looked up in the child fragment manager, so the list fragment must be a child of this
        // fragment.
        return (EpgListFragment) fragmentManager.findFragmentById(R.id.list_item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Without a saved value, -1 is kept, meaning no selection.
            lastSelectedDetail = savedInstanceState.getInt(STATE_LAST_SELECTED_DETAIL, -1);
        }
    }

    @Nullable
    @Override
    abstract public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save position of last selected detail.
        outState.putInt(STATE_LAST_SELECTED_DETAIL, lastSelectedDetail);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets new detail fragment.
     * If not in two-pane mode: do nothing.
     *
     * @param fragment New detail fragment.
     */
    protected void setDetailFragment(EpgDetailFragment fragment) {
        if (! isTwoPane) {
            return;
        }

        // replace() removes the previous detail fragment. Nothing is added to the back stack, so
        // Back does not return to an earlier detail. commit() runs asynchronously and throws
        // IllegalStateException if state was already saved.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.item_detail_container, fragment)
                .commit();
    }
}
