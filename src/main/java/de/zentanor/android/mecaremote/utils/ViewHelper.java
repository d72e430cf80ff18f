/*
 * Static helpers for layout decisions: whether the screen is large enough for two panes, and
 * reading or setting a view's visibility while tolerating a null view.
 */
package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public final class ViewHelper {
    /**
     * True on large screens, where the EPG layouts (layout-large) hold the second pane,
     * item_detail_container, beside the list.
     */
    public static boolean isDualPane(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants are ordered, so >=
        // LARGE also takes XLARGE.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A null view counts as not visible.
     */
    public static boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Hidden views are GONE, so they take no space. A null view is ignored.
     */
    public static void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
