package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;

import de.zentanor.android.library.mecarc.Station;
import de.zentanor.android.library.mecarc.StationList;
import de.zentanor.android.library.mecarc.StationTable;
import de.zentanor.android.library.mecarc.StringConverter;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.AddToFavoritesDialogFragment;
import de.zentanor.android.mecaremote.fragments.dialogfragments.MoveStationsDialogFragment;
import de.zentanor.android.mecaremote.fragments.dialogfragments.RenameStationDialogFragment;
import de.zentanor.android.mecaremote.utils.ViewHelper;
import de.zentanor.android.mecaremote.views.adapters.StationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationListFragment extends ListFragment {
	public static final String ARG_STATION_LIST_INDEX = "arg_station_list_index";
	public static final int SORT_BY_DEFINITION = 7;

	private ActionMode actionMode;
	private AppCompatActivity activity;
	private ActionModeListener actionModeListener;
	private StationListAdapter adapter;
	private StationList stationList;

	private class ActionModeListener implements ActionMode.Callback,
			StationListDragAndDrop.OnItemDroppedListener {
		private MenuItem itemAddToFavorites;
		private MenuItem itemDelete;
		private MenuItem itemMove;
		private MenuItem itemRename;
		private MenuItem itemNextSelection;
		private int currentIndex;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// need sorted list for nextSelection
			List<Integer> selection = adapter.getSelection();
			// Sorts the adapter's selection in place. nextSelection then cycles in list order, and
			// deleteStations relies on ascending indexes to remove from the highest down.
			Collections.sort(selection);

			if (item == itemRename) {
				// Rename applies to exactly one station; returning false leaves the click
				// unhandled.
				if (selection.size() != 1) {
					return false;
				}
				showRenameStationDialog(selection.get(0));
				return true;
			} else if (item == itemDelete) {
				showDeleteStationsDialog(selection);
				return true;
			} else if (item == itemNextSelection) {
				currentIndex++;

				// Wraps around. currentIndex starts at 0, so with selection [3, 8, 12] successive
				// presses go to 8, 12, 3.
				if (currentIndex >= selection.size()) {
					currentIndex = 0;
				}

				scrollToIndex(selection.get(currentIndex));
				return true;
			} else if (item == itemAddToFavorites) {
				showAddToFavoritesDialog(selection);
				return true;
			} else if (item == itemMove) {
				showMoveStationsDialog(selection);
				return true;
			}

			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.station_action, menu);

			itemDelete = menu.findItem(R.id.delete);
			itemRename = menu.findItem(R.id.editName);
			itemNextSelection = menu.findItem(R.id.nextSelection);
			itemAddToFavorites = menu.findItem(R.id.addFavorite);
			itemMove = menu.findItem(R.id.move);

			// only show addFavorite for list types 1 and 2
			int type = adapter.getType();
			if (type != StationList.TV && type != StationList.RADIO) {
				itemAddToFavorites.setVisible(false);
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			adapter.clearSelection();
		}

		@Override
		public void onItemDropped(int index) {
			refreshActionMode();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed here; visibility is set through
			// update().
			return false;
		}

		public void refreshActionMode() {
			if (adapter == null) {
				return;
			}

			List<Integer> selection = adapter.getSelection();

			// if contextualActionbar isnt viewed yet, do so
			if (actionMode == null) {
				// Starting the mode runs onCreateActionMode, which also stores the mode in
				// actionMode.
				actionMode = activity.startSupportActionMode(this);
			}
			// dismiss actionbar on empty selection
			if (selection.size() == 0) {
				// Finishing runs onDestroyActionMode, which nulls actionMode and clears the
				// selection.
				actionMode.finish();
				return;
			}

			update(selection.size());
		}

		/**
		 * Updates the CABs title according to the amount of selected stations and enables or disables items according to the amount.
		 * @param selectionSize Amount of selected stations.
		 */
		public void update(int selectionSize) {
			String title = getResources().getString(R.string.token_selected, selectionSize);

			updateActionViewVisibility(selectionSize);
			actionMode.setTitle(title);
		}

		/**
		 * Sorts through all available actions and decides whether to show or hide them according to the currently selected amount.
		 * @param selectionSize Amount of currently selected stations.
		 */
		public void updateActionViewVisibility(int selectionSize) {
			// show general actions
			if (selectionSize > 0) {
				itemDelete.setVisible(true);
				itemNextSelection.setVisible(true);
			} else {
				itemDelete.setVisible(false);
				itemNextSelection.setVisible(false);
			}

			// show single station actions
			if (selectionSize == 1) {
				itemRename.setVisible(true);
				// Overrides the general rule above, because with one station there is nothing to
				// cycle through.
				itemNextSelection.setVisible(false);
			} else {
				itemRename.setVisible(false);
			}
		}
	}

	private static class StationListDragAndDrop implements
			AdapterView.OnItemLongClickListener, View.OnTouchListener {
		public interface OnItemDroppedListener {
			void onItemDropped(int index);
		}

		private View dragShadow;
		private WindowManager.LayoutParams dragShadowParams;

		private ListView listView;
		private WindowManager windowManager;

		private StationListAdapter adapter;
		private List<Station> stationsToMove;

		private int indexOfObjectToMove;
		private List<Integer> indexesOfObjectsToMove;
		private List<View> viewsToMove;

		private OnItemDroppedListener listener;

		private int itemHeight;
		private int actionBarOffset;

		public StationListDragAndDrop(ListView listView,
				StationListAdapter adapter, WindowManager windowManager) {
			this.listView = listView;
			this.adapter = adapter;
			this.windowManager = windowManager;
			this.indexesOfObjectsToMove = new ArrayList<>();
			this.viewsToMove = new ArrayList<>();

			// get the action bar height, used as the top offset
			TypedValue tv = new TypedValue();
			if (listView.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarOffset = (int) TypedValue.complexToDimension(tv.data, listView.getResources().getDisplayMetrics());
			}
		}

		/**
		 * Initiate dragAndDrop by creating the dropIndicator.
		 * 
		 * @param view View that was explicitly selected for long click.
		 */
		private void beginDrag(View view) {
			// onItemLongClick always adds the pressed view first, so an empty list here means no
			// drag was set up.
			if (viewsToMove.size() == 0) {
				return;
			}

			int[] location = new int[2];

			// get objects from initialization
			stationsToMove = getObjectsToMove(adapter, indexesOfObjectsToMove);

			view.getLocationInWindow(location);
			int top = location[1];
			itemHeight = view.getHeight();

			// The selection is cleared because its indexes no longer match positions once the
			// stations have been removed.
			adapter.clearSelection();

			// create dragView and let it follow the movement
			dragShadow = createDropIndicator(listView.getContext(), stationsToMove);

			dragShadowParams = new WindowManager.LayoutParams();
			dragShadowParams.gravity = Gravity.TOP;
			// vertical position
			dragShadowParams.y = top - itemHeight / 2;
			// width and height of dragView
			dragShadowParams.width = view.getWidth();
			dragShadowParams.height = view.getHeight();
			// opaqueness
			dragShadowParams.alpha = 50f;

			windowManager.addView(dragShadow, dragShadowParams);
		}

		/**
		 * Undoes beginDrag: removes the shadow and puts the removed stations back in the adapter.
		 */
		private void cancelDrag() {
			if (dragShadow != null) {
				windowManager.removeView(dragShadow);
			}

			if (stationsToMove != null) {
				// put the removed stations back at their original positions
				for (int i = 0; i < stationsToMove.size() && i < indexesOfObjectsToMove.size(); i++) {
					adapter.insert(stationsToMove.get(i), indexesOfObjectsToMove.get(i));
				}
				stationsToMove.clear();
			}

			indexesOfObjectsToMove.clear();
			viewsToMove.clear();
			dragShadow = null;

			adapter.clearSelection();
		}

		/**
		 * Creates an appropiate drag shadow that follows the users finger/pointer movement.
		 * @param context Context of the ListView.
		 * @param stations Station that should be moved.
		 * @return Prepared dragShadow View.
		 */
		private View createDropIndicator(Context context,
				List<Station> stations) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.view_station_dragged, null);

			TextView tvName = view
					.findViewById(R.id.station_drag_name);

			// One station shows its name, program type and HD marker. Several show only their
			// names joined with ", ", e.g. "A, B, C".
			if (stations.size() == 1) {
				Station station = stations.get(0);

				// set name
				tvName.setText(StringConverter.getStringOfCharCode(
						station.name, station.charCode));

				// set program data type
				TextView tvProg = view
						.findViewById(R.id.station_drag_progtype);
				tvProg.setText(Station
						.progDataTypeToString(station.programDataType));

				// set definition
				TextView tvHd = view.findViewById(R.id.station_drag_hd);
				// Only hiDef values 1 and 2 get the HD label; otherwise the layout's text stays.
				if (station.hiDef == 1 || station.hiDef == 2) {
					tvHd.setText(R.string.token_hd);
				}
			}
			// show multiple names if more than one station is engaged
			else {
				String name = "";

				int index = 0;
				for (Station station : stations) {
					name += StringConverter.getStringOfCharCode(station.name,
							station.charCode);

					if (index < stations.size() - 1) {
						name += ", ";
					}

					index++;
				}
				tvName.setText(name);
			}

			return view;
		}

		/**
		 * Handles moves.
		 * 
		 * @param rawY Absolute Y-axis position.
		 */
		private void drag(int rawY) {
			if (dragShadow == null) {
				return;
			}

			// always scroll in same distance regardless of layout of actionbar
			rawY = rawY - actionBarOffset;

			if (rawY <= actionBarOffset) {
				return;
			}

			dragShadowParams.y = rawY;

			// move dragview by touch event
			windowManager.updateViewLayout(dragShadow, dragShadowParams);

			// Skips index and scroll work until the shadow has been laid out with a real height.
			if (dragShadow.getHeight() <= 0) {
				return;
			}

			// calculate the corresponding ListView index
			double items = Math.floor(rawY / itemHeight);
			int ind = ((int) items) - 1 + listView.getFirstVisiblePosition();

			// adapter.moveNative gets real adapter index here
			if (indexOfObjectToMove != ind && ind >= 0
					&& ind <= adapter.getCount()) {
				indexOfObjectToMove = ind;
			}

			// if dragView is close enough to listView's top border, scroll up
			// if dragView is close enough to listView's bottom border, scroll
			// down
			if (ind >= listView.getLastVisiblePosition() - 2) {
				listView.smoothScrollToPosition(ind + 1);
			}

			if (ind <= listView.getFirstVisiblePosition() + 1) {
				listView.smoothScrollToPosition(ind - 1);
			}
		}

		/**
		 * Moves objects to actual to position where they were dropped.
		 * 
		 * @param objects Set of Station objects.
		 * @param indexToInsert Index to insert at.
		 * @return Indexes of objects.
		 */
		private List<Integer> dropObjects(List<Station> objects,
				int indexToInsert) {
			List<Integer> indexes = new ArrayList<>();

			for (int i = 0; i < objects.size(); i++) {
				Station station = objects.get(i);

				// Drops the stations as one block, e.g. three stations at 4 land at 4, 5 and 6.
				// Any that fall past the end are appended.
				int insertAt = indexToInsert + i;
				indexes.add(insertAt);

				// set station on position
				if (insertAt < adapter.getCount()) {
					adapter.insert(station, insertAt);
				} else {
					adapter.add(station);
				}
			}

			return indexes;
		}

		/**
		 * Removes selected objects and returns them.
		 *
		 * @param listAdapter StationListAdapter with the objects to be removed.
		 * @param indexesToMove The indexes of the objects within the adapter.
		 * @return A collection of the retrieved objects.
		 */
		private static ArrayList<Station> getObjectsToMove(StationListAdapter listAdapter, List<Integer> indexesToMove) {
			ArrayList<Station> objects = new ArrayList<>();

			// Walks the indexes from last to first so that removing a station never shifts a
			// position still to be read. Inserting at 0 keeps the result in ascending original
			// order. This relies on indexesToMove being sorted ascending.
			for (int i = indexesToMove.size() - 1; i >= 0; i--) {
				final Station station = listAdapter.getItem(indexesToMove.get(i));

				// save if stations should be moved
				objects.add(0, station);

				// remove stations from list to create space so new position can be found
				listAdapter.remove(station);
			}

			return objects;
		}

		/**
		 * Executed when the drag and drop is finished. Removes the shadow and moves affected items.
		 */
		private void stopDrag() {
			// Does nothing when no drag is in progress, e.g. an ACTION_UP without a preceding long
			// click.
			if (dragShadow == null || stationsToMove == null || stationsToMove.size() == 0) {
				return;
			}

			ViewHelper.setViewVisible(dragShadow, false);
			windowManager.removeView(dragShadow);

			// The adapter is only rearranged once the native table has accepted the move to
			// indexOfObjectToMove.
			if (adapter.moveNative(indexesOfObjectsToMove, indexOfObjectToMove)) {
				List<Integer> indexes = dropObjects(stationsToMove,
						indexOfObjectToMove);
				// Reselecting the dropped block lets the contextual action bar keep acting on it,
				// refreshed through onItemDropped.
				adapter.setSelection(indexes);
				listener.onItemDropped(indexOfObjectToMove);
			} else {
				// a refused move puts the removed stations back at their original positions
				for (int i = 0; i < stationsToMove.size(); i++) {
					adapter.insert(stationsToMove.get(i), indexesOfObjectsToMove.get(i));
				}
			}

			stationsToMove.clear();
			indexesOfObjectsToMove.clear();
			viewsToMove.clear();
			dragShadow = null;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Starts at the pressed position, so releasing without moving targets where the press
			// began.
			indexOfObjectToMove = position;

			// The pressed item goes in first, so viewsToMove.get(0) is the view the shadow is
			// sized and positioned from.
			indexesOfObjectsToMove.add(position);
			viewsToMove.add(view);

			// Adds the other selected stations so the whole selection is dragged together. The
			// contains checks keep an index or view from being listed twice.
			for (int index : adapter.getSelection()) {
				if (!indexesOfObjectsToMove.contains(index)) {
					indexesOfObjectsToMove.add(index);
				}

				View viewToAdd = adapter.getView(index, view, parent);
				if (viewToAdd != null) {
					if (!viewsToMove.contains(viewToAdd)) {
						viewsToMove.add(viewToAdd);
					}
				}
			}

			// Must stay ascending: getObjectsToMove removes from the end backwards, and cancelDrag
			// pairs the i-th saved station with the i-th index.
			Collections.sort(indexesOfObjectsToMove);

			if (viewsToMove.size() == 0) {
				return false;
			}

			beginDrag(viewsToMove.get(0));

			// return true or another onTouch is called right away which ends the dragAndDrop afterwards instantly
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consumes touch events only while a drag holds stations. Otherwise it returns false
			// so normal scrolling and item clicks still work.
			if (stationsToMove == null || stationsToMove.size() == 0) {
				return false;
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					drag((int) event.getRawY());
					break;
				case MotionEvent.ACTION_UP:
					stopDrag();
					break;
				case MotionEvent.ACTION_CANCEL:
					cancelDrag();
					break;
			}
			return true;
		}

		/**
		 * @param listener Listener to indicate moves with.
		 */
		public void setOnItemDroppedListener(OnItemDroppedListener listener) {
			this.listener = listener;
		}
	}

	private class StationListLoader extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Executes loading of a StationList.
		 * @param params Expects only StationList index at first position.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			// An index of -1 comes from onViewCreated when no argument was given, and it ends the
			// load with false.
			int index = params[0];

			if (index < 0) {
				return false;
			}

			//load stationlist
			stationList = StationTable.getStationList(index);

			if (stationList == null) {
				return false;
			}

			return true;
		}

		/**
		 * Executes adapter creation in a safe way.
		 * @param result Whether the station list was loaded.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// a page removed meanwhile has no context and list view to fill
			if (!result || !isAdded()) {
				return;
			}

			if (stationList == null) {
				return;
			}

			// create adapter for stationlist
			adapter = new StationListAdapter(getContext(),
					R.layout.list_item_station_stationeditor, stationList);

			// setup draganddrop listener
			ListView lv = getListView();
			StationListDragAndDrop stationDragAndDrop = new StationListDragAndDrop(
					lv, adapter, activity.getWindowManager());
			// Must be set before a drop can happen, because stopDrag calls the listener without a
			// null check.
			stationDragAndDrop.setOnItemDroppedListener(actionModeListener);
			lv.setOnItemLongClickListener(stationDragAndDrop);
			lv.setOnTouchListener(stationDragAndDrop);

			// reinitialize adapter
			setListAdapter(null);
			setListAdapter(adapter);
		}
	}

	/**
	 * Adds stations to the appropiate adjusted favorite list.
	 * 
	 * @param stationIndexes List of station indexes.
	 * @param favListIndex Index of the target favorite list.
	 */
	private void addToFavorites(List<Integer> stationIndexes, int favListIndex) {
		if (!StationTable.addStationsToFavList(stationList.tableIndex,
				convertIntegerList(stationIndexes), favListIndex)) {
			return;
		}

		Toast.makeText(getActivity(), R.string.toast_addFavoriteList,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Converts a list of Integers to an int array.
	 */
	private static int[] convertIntegerList(List<Integer> list) {
		int[] converted = new int[list.size()];
		for (int i = 0; i < converted.length; i++) {
			converted[i] = list.get(i);
		}
		return converted;
	}

	/**
	 * Removes the stations from the table first and changes the adapter only if that succeeds.
	 * stationIndexes must be ascending for the reverse removal below.
	 */
	private void deleteStations(List<Integer> stationIndexes) {
		if (!StationTable.removeStations(stationList.tableIndex,
				convertIntegerList(stationIndexes))) {
			return;
		}

		// remove from highest index to lowest to keep the remaining indexes valid
		for (int i = stationIndexes.size() - 1; i >= 0; i--) {
			adapter.remove(adapter.getItem(stationIndexes.get(i)));
		}

		adapter.clearSelection();
		actionModeListener.refreshActionMode();
	}

	/**
	 * Loads the station list with the given index asynchronously.
	 */
	private void loadStationList(int index) {
		new StationListLoader().execute(index);
	}

	/**
	 * The table is moved first; on failure an error dialog is shown and the list is left as it
	 * was.
	 */
	private void moveStations(List<Integer> stationIndexes, int toPosition) {
		if (!StationTable.moveStations(stationList.tableIndex,
				convertIntegerList(stationIndexes), toPosition)) {
			StationEditorFragment.showErrorDialog(getContext(),
					R.string.error_title_moveStations,
					R.string.error_message_move);
			return;
		}

		// get positions of stations to move for later use
		List<Integer> newPositions = new ArrayList<>();
		List<Station> stationsToMove = new ArrayList<>();

		// All stations are collected before any removal, so every index still refers to its
		// original position.
		for (int i : stationIndexes) {
			stationsToMove.add(adapter.getItem(i));
		}

		// remove stations from list to create positions for them
		for (int i = stationIndexes.size() - 1; i >= 0; i--) {
			adapter.remove(stationsToMove.get(i));
		}

		// set stations on their new position
		for (int i = 0; i < stationIndexes.size(); i++) {
			Station station = stationsToMove.get(i);
			int newPosition = toPosition + i;

			// if destination is greater than the amount of elements in the
			// list, simply append.
			if (newPosition < adapter.getCount()) {
				adapter.insert(station, newPosition);
				newPositions.add(newPosition);
			} else {
				adapter.add(station);
				newPositions.add(adapter.getCount() - 1);
			}
		}

		adapter.setSelection(newPositions);
		scrollToIndex(toPosition);
	}

	private void renameStation(int stationIndex, String newName) {
		// Read before renaming so the station's own charCode is used to encode the new name.
		Station station = adapter.getItem(stationIndex);

		// set new stationName in the station table
		if (!StationTable.renameStation(stationList.tableIndex, stationIndex,
				newName)) {
			return;
		}

		// apply the current character encoding
		byte[] newStationName = StringConverter.getBytesOfCharCode(newName,
				station.charCode);

		if (newStationName == null) {
			return;
		}

		station.name = newStationName;
		adapter.notifyDataSetChanged();
	}

	private void showAddToFavoritesDialog(final List<Integer> stationIndexes) {
		Bundle bundle = new Bundle();
		bundle.putInt("extra_source_list_type", adapter.getType());

		AddToFavoritesDialogFragment dialog = new AddToFavoritesDialogFragment();
		dialog.setArguments(bundle);
		dialog.setOnFavListIndexSelectedListener(new AddToFavoritesDialogFragment.OnFavListIndexSelectedListener() {
			@Override
			public void onFavListIndexSelected(int index) {
				addToFavorites(stationIndexes, index);
			}
		});

		dialog.show(getChildFragmentManager(), "AddToFavoritesDialogFragment");
	}

	private void showDeleteStationsDialog(final List<Integer> stationIndexes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_deleteStations);
		builder.setPositiveButton(R.string.button_text_delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteStations(stationIndexes);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.create().show();
	}

	private void showMoveStationsDialog(final List<Integer> stationIndexes) {
		MoveStationsDialogFragment dialog = new MoveStationsDialogFragment();
		dialog.setOnDestinationEnteredListener(new MoveStationsDialogFragment.OnDestinationEnteredListener() {
			@Override
			public void onDestinationEntered(int destination) {
				moveStations(stationIndexes, destination);
			}
		});

		dialog.show(getChildFragmentManager(), "MoveStationsDialogFragment");
	}

	private void showRenameStationDialog(final int stationIndex) {
		Station station = adapter.getItem(stationIndex);

		if (station == null) {
			return;
		}

		// get station names with right encoding
		String name = StringConverter.getStringOfCharCode(station.name,
				station.charCode);

		// setup renameStationDialog
		Bundle extras = new Bundle();
		extras.putString("extra_station_name", name);

		RenameStationDialogFragment dialog = new RenameStationDialogFragment();
		dialog.setArguments(extras);
		dialog.setOnNewNameEnteredListener(new RenameStationDialogFragment.OnNewNameEnteredListener() {
			@Override
			public void newNameEntered(String name) {
				renameStation(stationIndex, name);
			}
		});

		// only show the dialog while attached to an activity
		if (activity == null) {
			return;
		}

		dialog.show(getChildFragmentManager(), "RenameStationDialogFragment");
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		adapter.toggleSelection(position);
		List<Integer> selection = adapter.getSelection();

		// turn on actionbar if selected stations are present
		if (selection.size() > 0 && actionMode == null) {
			// onCreateActionMode stores the new mode, so the update below runs on the same click.
			activity.startSupportActionMode(actionModeListener);
		}

		// turn off if no stations are selected any more
		else if (selection.size() == 0 && actionMode != null) {
			actionMode.finish();
		}

		// update actionbar
		if (actionMode != null) {
			actionModeListener.update(selection.size());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		activity = (AppCompatActivity) getActivity();
		actionModeListener = new ActionModeListener();

		// when this fragment is shown, load stationlist with given tableIndex
		Bundle args = getArguments();
		// Defaults to -1 when there are no arguments, which the loader treats as nothing to load.
		int stationListIndex = -1;
		if (args != null) {
			stationListIndex = args.getInt(ARG_STATION_LIST_INDEX, -1);
		}
		loadStationList(stationListIndex);

		// determines, if a fastscroller drawer should appear at the right side of listview
		getListView().setFastScrollEnabled(true);
	}

	/**
	 * Setups the CAB for the current list and ensures that it is shown.
	 */
	public void refreshActionMode() {
		if (actionModeListener != null) {
			actionModeListener.refreshActionMode();
		}
	}

	/**
	 * Sort the currently used list by definition or program data type.
	 * 
	 * @param sortCriteria
	 *            0 sorts by definition, 1 sorts by program data type
	 */
	public void reorderList(int sortCriteria) {
		if (adapter == null) {
			return;
		}

		// Sorts only the in-memory stationList.stations; StationTable is not called.
		// Collections.sort is stable, so stations with equal keys keep their order. Any other
		// sortCriteria leaves the list unchanged.
		if (sortCriteria == 0) {
			Collections.sort(stationList.stations, new Comparator<Station>() {
				@Override
				public int compare(Station lhs, Station rhs) {
					return new Integer(lhs.hiDef).compareTo(new Integer(
							rhs.hiDef));
				}
			});
		} else if (sortCriteria == 1) {
			Collections.sort(stationList.stations, new Comparator<Station>() {
				@Override
				public int compare(Station lhs, Station rhs) {
					return new Integer(lhs.programDataType)
							.compareTo(new Integer(rhs.programDataType));
				}
			});
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Scrolls to a given index.
	 */
	public void scrollToIndex(int index) {
		getListView().setSelection(index);
	}

	/**
	 * Scrolls to the first element.
	 */
	public void scrollToTop() {
		if (isAdded()) {
			getListView().setSelection(0);
		}
	}

	/**
	 * @param searchTerm Entered search term to scroll and select to received search results.
	 */
	public void searchStations(String searchTerm) {
		if (adapter == null) {
			return;
		}

		List<Integer> positions = new ArrayList<>();

		// search for query
		int[] indexes = StationTable.searchStations(searchTerm, stationList.tableIndex);
		// Null stops here with the old selection kept. An empty array clears the selection and
		// does not scroll.
		if (indexes == null) {
			return;
		}

		for (int i : indexes) {
			positions.add(i);
		}

		// scroll immediately to the first search result
		Collections.sort(positions);
		adapter.clearSelection();
		adapter.setSelection(positions);

		if (positions.size() > 0) {
			scrollToIndex(positions.get(0));
		}
	}
}
