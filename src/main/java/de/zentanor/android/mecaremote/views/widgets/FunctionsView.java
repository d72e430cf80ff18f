/*
 * Shows user-defined web links as a grid of Function items and keeps them in a private
 * SharedPreferences file as numbered title/value key pairs plus a count. Tapping an item sends its
 * link through RemoteControlService. The floating button opens WebLinkDialogFragment to add a
 * link. A long press opens a contextual action mode whose edit and delete items act on the item at
 * longClickedPosition. Each change is written to preferences and also applied to the adapter.
 * setActivity must be called before any dialog or the action mode is used.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.WebLinkDialogFragment;
import de.zentanor.android.mecaremote.models.content.Function;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;
import de.zentanor.android.mecaremote.views.adapters.FunctionAdapter;

import java.util.ArrayList;
import java.util.List;

public class FunctionsView extends RelativeLayout {

	/**
	 * Callback of the contextual action mode started by a long press; it keeps the inflated menu
	 * items so clicks can be matched by identity.
	 */
	private class ActionModeListener implements ActionMode.Callback {

		private MenuItem editFunction;
		private MenuItem deleteFunction;

		private Function getFunctionFromList(int position) {
			return adapter.getItem(position);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The function comes from the adapter at the long-pressed position, not from any
			// argument of the callback.
			Function function = getFunctionFromList(longClickedPosition);
			// With no item at that position the mode is closed, so the menu never acts on nothing.
			if (function == null) {
				mode.finish();
				return false;
			}

			// Returning false for an unknown item lets the click go on to other handlers; true
			// marks it as handled.
			if (item == editFunction) {
				editWebLink(function);
			} else if (item == deleteFunction) {
				deleteWebLink(function);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(R.menu.function_action, menu);
			mode.setTitle(R.string.dialog_title_editActionMode);
			// Both items are kept here because onActionItemClicked compares the clicked item
			// against them by reference.
			editFunction = menu.findItem(R.id.edit_function);
			deleteFunction = menu.findItem(R.id.delete_function);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the position and notifying the adapter makes the grid redraw once no item
			// is selected.
			longClickedPosition = -1;
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false says the menu was not changed, since its items are fixed when the
			// mode is created.
			return false;
		}
	}

	/**
	 * Count key: slots 0 to count-1 are read, and each slot stores title and value under
	 * WEB_LINK_TITLE + i and WEB_LINK_VALUE + i, for example "webLinkTitle2".
	 */
	public static final String NUMBER_OF_FUNCTIONS = "numberOfWebLinks";

	public static final String PREFERENCE_WEB_LINKS =
		"de.zentanor.android.mecaremote.views.widget.FunctionsView.PREFERENCE_WEB_LINKS";

	public static final String WEB_LINK_TITLE = "webLinkTitle";

	public static final String WEB_LINK_VALUE = "webLinkValue";

	private ActionMode actionMode;

	private ActionModeListener actionModeListener;

	private AppCompatActivity activity;

	private FunctionAdapter adapter;
    private Context context;

	private GridView gvFunctions;

	/**
	 * Index of the long-pressed grid item while the action mode is open, and -1 otherwise.
	 */
	private int longClickedPosition = -1;

	public FunctionsView(Context context) {
		super(context);
        this.context=context;
		init(context);
	}

	private void addWebLink() {
		WebLinkDialogFragment dialog = new WebLinkDialogFragment();
		dialog.setOnWebLinkEnteredListener(new WebLinkDialogFragment.OnWebLinkEnteredListener() {

			@Override
			public void onWebLinkEntered(String hint, String link) {
				FunctionsView.this.createWebLink(hint, link);
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "WebLinkDialog");
	}

	private void createWebLink(String hint, String link) {
		if (link.contains("youtube")) {
			link = link + "/tv";
		}
		final Function function = new Function(hint, link);
		// List.contains compares with Function.equals against a fresh read of the stored links,
		// and a link already stored is neither saved nor shown again.
		if (!restoreWebLinks().contains(function)) {
			storeWebLink(function);
			adapter.add(function);
		}
	}

	private void deleteWebLink(final Function webLink) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_title_removeWebLink);
		builder.setPositiveButton(R.string.button_text_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The item is removed from the adapter and the adapter is set on the grid again
				// before the stored slot is cleared.
				adapter.remove(webLink);
				gvFunctions.setAdapter(adapter);
				removeWebLink(webLink);

				// Both dialog buttons end the action mode, so the menu closes whether or not the
				// link was deleted.
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void editWebLink(final Function webLink) {
		Bundle bundle = new Bundle();
		// The current title and address are passed as fragment arguments under these keys, and the
		// entered result goes to updateWebLink.
		bundle.putString("extra_web_link_title", webLink.title);
		bundle.putString("extra_web_link_address", webLink.value);
		WebLinkDialogFragment dialog = new WebLinkDialogFragment();
		dialog.setArguments(bundle);
		dialog.setOnWebLinkEnteredListener(new WebLinkDialogFragment.OnWebLinkEnteredListener() {
			@Override
			public void onWebLinkEntered(String hint, String link) {
				FunctionsView.this.updateWebLink(hint, link, webLink);
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "WebLinkDialog");
	}

	private SharedPreferences getPreferences() {
		// All stored links share one private preferences file named by PREFERENCE_WEB_LINKS.
		return getContext().getSharedPreferences(PREFERENCE_WEB_LINKS, Context.MODE_PRIVATE);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_functions, this);
        actionModeListener = new ActionModeListener();
		initGridView(context);
		initFloatingActionButton();
	}

	private void initFloatingActionButton() {
		FloatingActionButton addFavoriteButton = findViewById(R.id.add_favorite);
		addFavoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionsView.this.addWebLink();
			}
		});
	}

	private void initGridView(final Context context) {
		// The adapter starts with the links stored in preferences, so the grid shows saved links
		// as soon as the view is built.
		List<Function> webLinks = restoreWebLinks();
		adapter = new FunctionAdapter(context, R.layout.grid_item_function, webLinks);

		gvFunctions = findViewById(R.id.functions);
		gvFunctions.setAdapter(adapter);

		gvFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Function webLink = (Function) parent.getAdapter().getItem(position);
                String link = webLink.value;
				// Only values containing an http or https scheme are sent, and a tap on any other
				// value does nothing.
				if (link.contains("http://") || link.contains("https://")) {
					RemoteControlService.sendWebLink(context, link);
				}

			}
		});

		gvFunctions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View v, int position, long id) {
				// An open mode is finished first, as its end clears longClickedPosition.
				if (actionMode != null) {
					actionMode.finish();
				}
				longClickedPosition = position;
				// activity must already be set through setActivity, because the action mode is
				// started on it.
				actionMode = activity.startSupportActionMode(actionModeListener);
				adapter.notifyDataSetChanged();
				return true;
			}
		});

        // The grid shows this view while the adapter has no items.
        View emptyView = findViewById(R.id.empty_view);
		gvFunctions.setEmptyView(emptyView);
	}

	/**
	 * Only the first slot whose title and value both match is cleared. The count is not lowered,
	 * so a gap remains: with count 3, removing slot 1 leaves slots 0 and 2 and count 3, and
	 * restoreWebLinks then returns two links.
	 */
	private void removeWebLink(Function webLink) {
		SharedPreferences preferences = getPreferences();
		int size = preferences.getInt(NUMBER_OF_FUNCTIONS, 0);
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < size; i++) {
			String title = preferences.getString(WEB_LINK_TITLE + i, null);
			String value = preferences.getString(WEB_LINK_VALUE + i, null);
			if (value != null && title != null) {
				if (webLink.title.equals(title) && webLink.value.equals(value)) {
					editor.remove(WEB_LINK_TITLE + i);
					editor.remove(WEB_LINK_VALUE + i);
					editor.commit();
					break;
				}
			}
		}
	}

	/**
	 * Slots are read in index order up to the stored count, and those without a value, such as
	 * removed ones, are skipped. An entry with a value but no title is still kept.
	 */
	private List<Function> restoreWebLinks() {
		List<Function> webLinks = new ArrayList<>();
		SharedPreferences preferences = getPreferences();
		int size = preferences.getInt(NUMBER_OF_FUNCTIONS, 0);
		for (int i = 0; i < size; i++) {
			String webLinkTitle = preferences.getString(WEB_LINK_TITLE + i, null);
			String webLinkValue = preferences.getString(WEB_LINK_VALUE + i, null);
			if (webLinkValue != null) {
				webLinks.add(new Function(webLinkTitle, webLinkValue));
			}
		}
		return webLinks;
	}

	/**
	 * A new link goes into the slot numbered by the current count, and the count is raised by one
	 * in the same commit. Because removals leave the count unchanged, slot numbers are never
	 * reused.
	 */
	private void storeWebLink(Function webLink) {
		SharedPreferences preferences = getPreferences();
		int size = preferences.getInt(NUMBER_OF_FUNCTIONS, 0);
		SharedPreferences.Editor editor = preferences.edit();

		/* Store the whole webLink-object */
		editor.putInt(NUMBER_OF_FUNCTIONS, size + 1);
		// The slot index is the old count, so the first link ever stored goes into slot 0.
		editor.putString(WEB_LINK_TITLE + size, webLink.title);
		editor.putString(WEB_LINK_VALUE + size, webLink.value);
		editor.commit();
	}

	/**
	 * Overwrites the first stored slot that matches the old title and value in place, so the link
	 * keeps its slot and order; with no match nothing is written.
	 */
	private void updateWebLink(Function oldWebLink, String hint, String link) {
		SharedPreferences preferences = getPreferences();
		int size = preferences.getInt(NUMBER_OF_FUNCTIONS, 0);
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < size; i++) {
			String webLinkTitle = preferences.getString(WEB_LINK_TITLE + i, null);
			String webLinkValue = preferences.getString(WEB_LINK_VALUE + i, null);

			if (webLinkValue != null && webLinkTitle != null) {
				if (oldWebLink.title.equals(webLinkTitle) && oldWebLink.value.equals(webLinkValue)) {
					editor.putString(WEB_LINK_TITLE + i, hint);
					editor.putString(WEB_LINK_VALUE + i, link);
					editor.commit();
					break;
				}
			}

		}
	}

	/**
	 * Must be called before the add or edit dialogs or the action mode are used, because those
	 * paths call methods on this activity.
	 */
	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	private void updateWebLink(String hint, String link, Function webLink) {
		// Preferences are updated before the fields change, because the stored slot is found by
		// the old title and value that the next two lines overwrite.
		updateWebLink(webLink, hint, link);
		// The Function shown by the adapter is changed in place, so notifying the adapter is
		// enough to redraw it.
		webLink.title = hint;
		webLink.value = link;
		adapter.notifyDataSetChanged();

		if (actionMode != null) {
			actionMode.finish();
		}
	}
}
