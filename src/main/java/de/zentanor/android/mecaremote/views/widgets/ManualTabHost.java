package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.zentanor.android.mecaremote.R;

/**
 * Custom tab host built manually from image views added to a linear layout.
 */

public class ManualTabHost implements View.OnClickListener {

	public interface OnTabSelectedListener {
		void onTabSelected(int index);
	}

	private LinearLayout tabLayout;
	private OnTabSelectedListener listener;
	private LinearLayout.LayoutParams layoutParams;
	private Context context;

	public ManualTabHost(Context context, LinearLayout tabLayout, OnTabSelectedListener listener) {
		this.context = context;
		this.tabLayout = tabLayout;
		this.listener = listener;
		setLayoutParams();
	}

	/**
	 * In portrait, width 0 with weight 1 makes the tabs share the row equally. Otherwise, height 0
	 * makes them share the column. Orientation is read once, at construction.
	 */
	private void setLayoutParams() {
		Resources resource = context.getResources();
		int orientation = resource.getConfiguration().orientation;
		int width;
		int height;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = 0;
			height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			width = LinearLayout.LayoutParams.MATCH_PARENT;
			height = 0;
		}

		// This one params object is reused for every tab.
		layoutParams = new LinearLayout.LayoutParams(width, height, 1);
	}

	private void setTabState(View tab, boolean active) {
		int res = active ? R.drawable.tab_selected : R.drawable.tab_unselected;
		tab.setBackgroundResource(res);
	}

	/***
	 * Add a new tab displaying the given resources.
	 *
	 * @param id a unique id identifying the tab
	 * @param icon the icon drawable resource
	 * @param desc the content description
	 */
	public void addTab(int id, int icon, String desc) {
		// The id doubles as the view id and is what the listener receives.
		ImageView tab = new ImageView(context);

		tab.setId(id);
		tab.setOnClickListener(this);
		tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		tab.setImageResource(icon);
		tab.setContentDescription(desc);

		/* Highlight the first tab */
		setTabState(tab, tabLayout.getChildCount() == 0);

		tabLayout.addView(tab, layoutParams);
	}

	/***
	 * Highlight the referenced tab.
	 *
	 * @param id a previously registered tab id
	 */
	public void highlightTab(int id) {
		View tab;
		// Every child is visited, so only tabs matching id end up selected. An unknown id
		// unselects all tabs.
		for (int n = tabLayout.getChildCount(); n > 0; n--) {
			tab = tabLayout.getChildAt(n - 1);
			setTabState(tab, tab.getId() == id);
		}
	}

	/***
	 * Change the current selected tab.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The listener is optional and runs before the highlight changes.
		if (listener != null) {
			listener.onTabSelected(id);
		}
		highlightTab(id);
	}
}
