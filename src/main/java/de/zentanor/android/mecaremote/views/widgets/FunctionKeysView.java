/*
 * A RelativeLayout that shows a grid of user-chosen function keys for the primary TV, keeps their
 * order in SharedPreferences as a semicolon-joined list of key values, and runs a key's function
 * on tap through a background task. On construction it inflates its layout, restores the saved
 * keys into the grid adapter, and starts a background request for the functions the TV offers.
 * When that request finishes, the resulting title-sorted pool is handed to the add button, which
 * offers only functions not yet saved. A long press starts an action mode for deletion and a drag
 * that reorders the adapter's list, and the order is saved when the drag ends. The static context
 * set by the constructor backs the static preference access, and long presses and the add dialog
 * both need setActivity to have been called first.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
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

import de.zentanor.android.library.mecarc.MecaRemoteControl;
import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.fragments.dialogfragments.AddFunctionDialogFragment;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.content.FunctionKeyItem;
import de.zentanor.android.mecaremote.views.adapters.DynamicFunctionItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FunctionKeysView extends RelativeLayout
{


    // help constants for saved Preference
    public static final String PREFERENCE_FUNCTIONS = "de.zentanor.android.mecaremote.views.widget.FunctionsView.PREFERENCE_FUNCTIONS";

    /**
     * Preference key under which the joined key values are stored; saveCurrentOrder writes it and
     * restoreFunctions reads it back.
     */
    private static String SAVED_KEYS_ARRAY = "saved_keys_array"; // key values of all saved fav_list items

    // key value to get the string array, containing all names of remaining possible items
    private String FUNCTION_NAME_KEY = "remaining_names_key";

    /**
     * Shared by all instances and overwritten by each constructor; the static methods
     * restoreFunctions and getPreferences read it, so they need an instance to have been
     * constructed first, and the error dialogs of the execute task are built on it as well.
     */
    private static Context context;

    private GridView gvFunctionKeys;
    private AppCompatActivity activity;
    private DynamicFunctionItemAdapter adapter;

    /**
     * Empty item used only as the receiver for getItemForValue in getFunctionsFromIds.
     */
    private FunctionKeyItem classItem;

    private ActionModeListener actionModeListener;
    private ActionMode actionMode;
    /**
     * Adapter position of the last long press, or -1 while no action mode is active;
     * onActionItemClicked reads it and onDestroyActionMode resets it.
     */
    private int longClickedPosition = -1;

    /**
     * Written by setFunctionPool once the functions request has completed; null until then.
     */
    private List<FunctionKeyItem> allFunctionsForEmptyView;
    private String[] leftFunctionNamesForEmptyView;


    /**
     * The static context is assigned before init because init leads through initGridView and
     * restoreFunctions to getPreferences, which reads it.
     */
    public FunctionKeysView(Context context)
    {
        super(context);
        this.context = context;
        init(context);
    }


    /**
     * Muss gesetzt werden, da Dialoge und der ActionMode ueber die Activity gestartet werden
     * @param activity  Activity, die den FavView besitzt
     */
    public void setActivity(AppCompatActivity activity)
    {
        // The stored activity supplies startSupportActionMode on a long press and the support
        // fragment manager for the add dialog.
        this.activity = activity;
    }

    /**
     * Holt sich die gespeicherten keys und mapped diese dann auf die dazugehörigen FunctionKeyItems
     * @return List of items currently in LayoutView.
     */
    public static List<FunctionKeyItem> restoreFunctions()
    {
        // Example: a stored "3;7;12" splits into three strings, each parsed and mapped through
        // getItemForValue, giving three items in stored order; a stored "" gives an empty list,
        // and a non-numeric fragment makes parseInt throw NumberFormatException.
        List<FunctionKeyItem> favItems = new ArrayList<>();
        ArrayList<String> favValues;
        String valuesAsString = getPreferences().getString(SAVED_KEYS_ARRAY, "");

        if(valuesAsString != null)
        {
            // bei String.split() auf einem leeren String entsteht ein leeres Element,
            if(valuesAsString.isEmpty())
            {
                // => statt diesem Problem aus dem Weg zu gehen, wird ein leeres ArrayList<String> erzeugt
                // => somit wird der naechste Block gar nicht erst ausgefuehrt
                favValues = new ArrayList<>();
            }
            else
            {
                // values sind zwischen den einzelnen Eintraegen nur mit Semicolon separiert
                String[] sepValues = valuesAsString.split(";");
                favValues = new ArrayList<>(Arrays.asList(sepValues));
            }

            // A local instance serves as the receiver for getItemForValue, because this static
            // method cannot reach the instance field classItem.
            FunctionKeyItem classItem =new FunctionKeyItem();
            for(int i = 0; i < favValues.size(); i++)
            {
                favItems.add(classItem.getItemForValue(Integer.parseInt(favValues.get(i)), context));
            }
        }

        return favItems;
    }


    // per Klick kann eine Funktion wieder hinzugefuegt werden
    private void addFunction(FunctionKeyItem favItem)
    {
        // A new item is built from the chosen entry's title, icon and key value, so the adapter
        // holds its own instance rather than the pool entry; the whole adapter order is then
        // persisted so restoreFunctions and getRemainingFunctions see the added key.
        FunctionKeyItem item =new FunctionKeyItem(favItem.getTitle(), favItem.iconRes, favItem.getKeyValue());
        adapter.add(item);

        saveCurrentOrder();
    }

    private void executeFunction(String host, int functionId)
    {
        // The call to the TV runs off the main thread, and any error dialog appears in the task's
        // onPostExecute.
        new ExecuteTVFunctionAsync(host, functionId).execute();
    }

    private void deleteFunction(final FunctionKeyItem item)
    {
        // The resource string is used as a format pattern, with the item's title substituted by
        // String.format.
        String dialogTitle = getResources().getString(R.string.dialog_title_removeFunction);

        // get info about highlighted item
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(String.format(dialogTitle, item.getTitle()));

        alert.setPositiveButton(R.string.button_text_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The item is removed, the new order is persisted, and the adapter is set again on
                // the grid to redraw it; finishing the action mode then resets longClickedPosition
                // through onDestroyActionMode.
                adapter.remove(item);
                saveCurrentOrder();
                FunctionKeysView.this.gvFunctionKeys.setAdapter(adapter);

                if(actionMode != null)
                {
                    actionMode.finish();
                }
            }
        });

        // Cancel removes nothing but still ends the action mode, so the long-press state is
        // cleared in both cases.
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(actionMode != null)
                {
                    actionMode.finish();
                }
            }
        });

        alert.create().show();
    }

    private static SharedPreferences getPreferences()
    {
        // App-private preferences stored under the PREFERENCE_FUNCTIONS name; this relies on the
        // static context already being set.
        return context.getSharedPreferences(PREFERENCE_FUNCTIONS, Context.MODE_PRIVATE);
    }

    private void init(Context context)
    {


        // Inflation must come before initGridView, because findViewById can only find the grid,
        // the empty view and the add button once the children exist.
        inflate(context, R.layout.view_function_keys, FunctionKeysView.this);
        // Created before the functions request starts, since getFunctionsFromIds uses it when the
        // task finishes.
        classItem =new FunctionKeyItem();
        actionModeListener = new ActionModeListener();

        // The grid is filled from preferences right away, while the add button is only wired once
        // the asynchronous request below has completed.
        initGridView(context);


        /* the available functions are requested from the primary TV;
         * without a known TV all functions are offered.
         */
        String udn = TvList.getPrimaryUdn();
        // With no primary TV the task gets a null host, returns ERROR without a request, and falls
        // back to offering all known functions.
        if(udn == null)
        {
            requestAvailableFunctions(context, null);
            return;
        }
        // The host looked up here may also be null, which leads to the same fallback in the task.
        final String host = MecaRemoteControl.getHost(udn);
        requestAvailableFunctions(context, host);
    }


    private void initGridView(Context context)
    {

        // The adapter is built on this list, and the drop handler later reorders the adapter's
        // item list in place.
        final List<FunctionKeyItem> savedFunctions = restoreFunctions();

        gvFunctionKeys = findViewById(R.id.functions);
        adapter = new DynamicFunctionItemAdapter(savedFunctions,
                context,
                R.layout.grid_item_function);
        gvFunctionKeys.setAdapter(adapter);
        gvFunctionKeys.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The key value of the tapped item is the function id sent to the TV.
                FunctionKeyItem clickedItem = (FunctionKeyItem) parent.getAdapter().getItem(position);
                callFunctionWithId(clickedItem.getKeyValue());
            }
        });

        gvFunctionKeys.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id)
            {
                // The position is recorded before the action mode starts, so onActionItemClicked
                // can look up the item later.
                longClickedPosition = position;
                // This needs setActivity to have been called; the returned mode is kept so the
                // delete dialog can finish it.
                actionMode = activity.startSupportActionMode(actionModeListener);
                if(position > -1)
                {
                    // make all items (its views) aware of onDrag events
                    int childsCount = parent.getChildCount();
                    for(int i=0; i<childsCount; i++)
                    {
                        View v = parent.getChildAt(i);
                        v.setOnDragListener(new View.OnDragListener()
                        {
                            @Override
                            public boolean onDrag(final View v, DragEvent event)
                            {
                                int action = event.getAction();
                                switch(action)
                                {
                                    case DragEvent.ACTION_DRAG_STARTED:
                                        break;
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                        break;
                                    case DragEvent.ACTION_DRAG_LOCATION:
                                        break;
                                    case DragEvent.ACTION_DROP:
                                    {   // adjust the order of the content
                                        // Dropping an item onto itself is reported as unhandled
                                        // and leaves the order unchanged.
                                        if(event.getLocalState() == v)
                                        {
                                            return false;
                                        }
                                        // The local state is the dragged view passed as the third
                                        // argument to startDrag, and its tag holds the view holder
                                        // that carries the item.
                                        View itemViewToDrag = (View) event.getLocalState();
                                        // loesche Element von alter Stelle
                                        DynamicFunctionItemAdapter.DynamicFunctionViewHolder modifiedHolder =
                                                (DynamicFunctionItemAdapter.DynamicFunctionViewHolder) itemViewToDrag.getTag();
                                        FunctionKeyItem draggedItem = modifiedHolder.item;
                                        GridView gvParent = (GridView) itemViewToDrag.getParent();
                                        DynamicFunctionItemAdapter adapter = (DynamicFunctionItemAdapter) gvParent.getAdapter();
                                        List<FunctionKeyItem> adaptedItems = adapter.getItems();

                                        DynamicFunctionItemAdapter.DynamicFunctionViewHolder holder =
                                                (DynamicFunctionItemAdapter.DynamicFunctionViewHolder) v.getTag();
                                        FunctionKeyItem targetItem = holder.item;

                                        // The target index is taken before the removal. Example:
                                        // with [A,B,C,D], dragging A onto C gives index 2, removal
                                        // gives [B,C,D], and inserting at 2 gives [B,C,A,D];
                                        // dragging D onto B gives index 1 and then [A,D,B,C].
                                        int targetIndex = adaptedItems.indexOf(targetItem);

                                        adaptedItems.remove(draggedItem);
                                        adaptedItems.add(targetIndex, draggedItem);
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                    case DragEvent.ACTION_DRAG_ENDED:
                                        // save new order
                                        FunctionKeysView.this.saveCurrentOrder();
                                        break;
                                    case DragEvent.ACTION_DRAG_EXITED:
                                        break;
                                    default:
                                        // Any action not listed above is reported as not handled.
                                        return false;
                                }
                                return true;
                            }
                        });
                    }

                    // getChildAt indexes only the visible children, so the adapter position is
                    // offset by the first visible position. Example: with first visible position 8
                    // and position 10, the dragged view is child 2.
                    View dragView = parent.getChildAt(position - parent.getFirstVisiblePosition());
                    DynamicFunctionItemAdapter.DynamicFunctionViewHolder holder =
                            (DynamicFunctionItemAdapter.DynamicFunctionViewHolder) dragView.getTag();
                    // The clip text is only a label; the drop handler works from the local state
                    // view, not from the clip data.
                    String title = "item" + holder.item.getKeyValue();
                    dragView.startDrag(ClipData.newPlainText("DragData", title),
                            new View.DragShadowBuilder(dragView),
                            dragView,
                            0);
                }
                return true;
            }
        });


        View emptyView = findViewById(R.id.empty_view);


        gvFunctionKeys.setEmptyView(emptyView);
    }

    private void initFloatingActionButton(final List<FunctionKeyItem> allFunctions, final String[] leftFunctionNames)
    {
        FloatingActionButton addFunctionButton = findViewById(R.id.add_favorite);

        addFunctionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Problem hier: damit der FragmentManager richtig gesetzt wird ...
                // wird eine Referenz auf eine Activity oder auf ein Fragment benötigt
                if(!allFunctions.isEmpty())
                {
                    openAddDialog(allFunctions, leftFunctionNames);
                }

            }
        });
    }

    private void openAddDialog(final List<FunctionKeyItem> allFunctions, String[] leftFunctionNames)
    {
        Bundle args = new Bundle();
        // leftFunctionNames holds the names of the whole pool, so this only checks that a pool
        // exists; if every function is already saved, the dialog opens with an empty list.
        if(leftFunctionNames != null && leftFunctionNames.length != 0)
        {
            // get all remaining elements
            final List<FunctionKeyItem> leftOverFunctions = getRemainingFunctions(allFunctions);

            // the selected index refers to these names, so they have to match the remaining elements
            args.putStringArray(FUNCTION_NAME_KEY, getAllAvailableFunctionNames(leftOverFunctions));

            // and open the dialog to choose from them
            AddFunctionDialogFragment newFavDialog = new AddFunctionDialogFragment();
            newFavDialog.setArguments(args);
            newFavDialog.setOnFunctionSelectedListener(new AddFunctionDialogFragment.OnFunctionSelectedListener()
            {
                @Override
                public void onFunctionSelected(int index)
                {
                    if(!leftOverFunctions.isEmpty())
                    {
                        // The index is taken as it comes from the dialog; the guard above only
                        // covers an empty list.
                        FunctionKeyItem favItem = leftOverFunctions.get(index);
                        addFunction(favItem);
                    }
                }
            });

            // The dialog needs the activity's support fragment manager, which is why setActivity
            // is required.
            newFavDialog.show(activity.getSupportFragmentManager(), "AddFunctionDialogFragment");
        }
    }

    private void requestAvailableFunctions(Context context, String host)
    {
        new GetTVFunctionsAsync(context, host).execute();
    }

    private void callFunctionWithId(int id)
    {
        // Without a primary TV or a resolvable host, a tap does nothing and shows no message.
        String udn = TvList.getPrimaryUdn();
        if(udn != null)
        {
            String host = MecaRemoteControl.getHost(udn);
            if(host != null)
            {
                executeFunction(host, id);

            }
        }

    }





    // stores the pool of functions for use in the empty view
    private void setFunctionPool(List<FunctionKeyItem> allFunctions, String[] allFunctionNames)
    {
        // The pool and its names are kept in fields, so they are held beyond the add button's
        // closure.
        allFunctionsForEmptyView = allFunctions;
        leftFunctionNamesForEmptyView = allFunctionNames;
    }


    // maps the given ids to their known function items, sorted by title
    private List<FunctionKeyItem> getFunctionsFromIds(int[] availableIds)
    {
        // Only ids that appear in the known function list are mapped to items; unknown ids are
        // dropped without notice.
        List<FunctionKeyItem> knownFunctions = FunctionKeyItem.getAllFunctions(context);
        List<FunctionKeyItem> availableFunctions = new ArrayList<>();
        for(int i=0; i<availableIds.length; i++)
        {
            if(containsId(knownFunctions, availableIds[i]))
            {
                FunctionKeyItem functionItem = classItem.getItemForValue(availableIds[i], context);
                availableFunctions.add(functionItem);
            }
        }

        Collections.sort(availableFunctions, new Comparator<FunctionKeyItem>()
        {
            @Override
            public int compare(FunctionKeyItem lhs, FunctionKeyItem rhs)
            {
                // String.compareTo orders by character codes, so this sort is case-sensitive and,
                // for example, "Zoom" comes before "audio".
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
        return availableFunctions;
    }

    String[] getAllAvailableFunctionNames(List<FunctionKeyItem> availableFunctions)
    {
        // The array keeps the order of the given list, so an index into one fits the other.
        String[] availableFunctionNames = new String[availableFunctions.size()];
        // collect the titles of the given functions
        for(int i=0; i<availableFunctions.size(); i++)
        {
            availableFunctionNames[i] = availableFunctions.get(i).getTitle();
        }

        return availableFunctionNames;
    }

    // returns all items of allFunctionKeys that are not already saved in the view
    // can be used to select from in the dialog to add new items to the view
    public List<FunctionKeyItem> getRemainingFunctions(List<FunctionKeyItem> allFunctionKeys)
    {
        // The saved keys are read from preferences rather than the adapter, so this relies on
        // saveCurrentOrder having run after every change.
        List<FunctionKeyItem> savedKeys = restoreFunctions();

        List<FunctionKeyItem> remainingFunctionKeys = new ArrayList<>();
        for(FunctionKeyItem possibleFav : allFunctionKeys)
        {
            boolean isSaved = false;
            for(FunctionKeyItem savedFav : savedKeys)
            {
                // Items are matched by key value, not by instance, because restored items and pool
                // items are built separately.
                if(possibleFav.getKeyValue() == savedFav.getKeyValue())
                {
                    isSaved = true;
                }
            }
            if(!isSaved)
            {
                remainingFunctionKeys.add(possibleFav);
            }
        }

        return remainingFunctionKeys;
    }


    /**
     * Stores the current arrangement of the LayoutView to
     * SharedPreferences through the corresponding keys of the FunctionValues
     */
    public void saveCurrentOrder()
    {
        // The adapter is null until initGridView has run, and in that case nothing is written.
        if(adapter == null)
        {
            return;
        }
        int adapterCount = adapter.getCount();
        List<Integer> allKeys = new ArrayList<>();
        for(int i=0; i<adapterCount; i++)
        {
            // Items are read through the grid's current adapter, which is always the adapter
            // field, since it is the only adapter ever set on the grid.
            FunctionKeyItem item = (FunctionKeyItem) gvFunctionKeys.getAdapter().getItem(i);
            allKeys.add(item.getKeyValue());
        }

        // Example: keys 3, 7 and 12 become "3;7;12"; an empty grid stores "", which
        // restoreFunctions turns into an empty list.
        String keyValues = TextUtils.join(";", allKeys);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(SAVED_KEYS_ARRAY, keyValues);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following restoreFunctions already sees the new value.
        editor.apply();
    }



    /**
     * Linear search by key value; returns false for an empty list.
     */
    public static boolean containsId(List<FunctionKeyItem> items, int id)
    {
        for (FunctionKeyItem item : items)
        {
            if (item.getKeyValue() == id)
            {
                return true;
            }
        }
        return false;
    }

    // ========================= ASYNCTASKS ===============================



    private class ExecuteTVFunctionAsync extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Result codes returned by the TV call; any other value, for example 3, counts as
         * RESULT_OK and shows nothing.
         */
        private final static int NOT_IMPLEMENTED              =-1;  // wird nicht unterstuetzt
        private final static int RESULT_OK                    = 0; // success
        private final static int INTERNAL_ERROR               = 1; // error while TV processes request
        private final static int FUNCTION_NOT_SUPPORTED       = 2; // not supported by the TV
        private final static int NOT_POSSIBLE_IN_CURRENT_STATE= 4; // not possible right now (e.g. device  off)

        private String host;
        private int functionId;

        public ExecuteTVFunctionAsync(String host, int functionId)
        {
            super();
            this.host = host;
            this.functionId = functionId;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // The blocking call runs here on the background thread.
            int result = MecaRemoteControl.executeTvFunction(this.host, this.functionId);
            if(result == NOT_IMPLEMENTED)
            {
                return NOT_IMPLEMENTED;
            }
            if(result == FUNCTION_NOT_SUPPORTED)
            {
                return FUNCTION_NOT_SUPPORTED;
            }
            if(result  == INTERNAL_ERROR)
            {
                return INTERNAL_ERROR;
            }
            if(result  == NOT_POSSIBLE_IN_CURRENT_STATE)
            {
                return NOT_POSSIBLE_IN_CURRENT_STATE;
            }

            // success!
            return RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(result == NOT_IMPLEMENTED)
            {
                // The dialogs are built on the static context, on the main thread where
                // onPostExecute runs.
                FunctionKeysView.showErrorDialog(context, R.string.error_title_executeFunction, R.string.error_message_functions_notInSW);
            }
            else if(result == INTERNAL_ERROR)
            {
                showErrorDialog(context, R.string.error_title_executeFunction, R.string.error_message_functions_internalTVError);
            }
            else if(result == FUNCTION_NOT_SUPPORTED)
            {
                FunctionKeysView.showErrorDialog(context, R.string.error_title_executeFunction, R.string.error_message_functions_notSupported);
            }
            else if(result  == NOT_POSSIBLE_IN_CURRENT_STATE)
            {
                FunctionKeysView.showErrorDialog(context, R.string.error_title_executeFunction, R.string.error_message_functions_notInCurrentState);
            }

            // do nothing on OK
        }
    }

    private static void showErrorDialog(Context context, int titleId, int messageId)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(titleId);
        alert.setMessage(messageId);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.create().show();
    }



    // if the TV supports Restricting of Functions, only the allowed ones will be shown
    // otherwise all known functions are offered
    private class GetTVFunctionsAsync extends AsyncTask<Void, Void, Integer>
    {
        private static final int SUCCESS = 0; // success
        private static final int ERROR   = 1;

        private String host;
        private Context context;

        /**
         * Set only on success and read in onPostExecute only when the result is SUCCESS.
         */
        int[] availableFunctionIds;

        public GetTVFunctionsAsync(Context context, String host)
        {
            super();
            this.host = host;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // A null host returns ERROR at once, without contacting any TV.
            if(host == null)
            {
                return ERROR;
            }

            int[] result = MecaRemoteControl.getAvailableFuncIds(this.host);
            if(result == null)
            {
                return ERROR;
            }
            availableFunctionIds = result;
            // success!
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(result == SUCCESS)
            {
                // An empty id array from the TV is treated as "no restriction", so every known
                // function id is offered instead.
                if(availableFunctionIds.length != 0)
                {
                    List<FunctionKeyItem> availableFunctions = getFunctionsFromIds(availableFunctionIds);
                    // get the names of all available functions
                    String[] allAvailableFunctionNames = getAllAvailableFunctionNames(availableFunctions);
                    // and initialize the Floating Action Button for the user to interact
                    initFloatingActionButton(availableFunctions, allAvailableFunctionNames);
                    // and set them for use in the empty list view
                    setFunctionPool(availableFunctions, allAvailableFunctionNames);
                }
                else
                {
                    // if the TV reports no restrictions, offer all known functions
                    List<FunctionKeyItem> availableFunctions = getFunctionsFromIds(FunctionKeyItem.getAllFunctionIds(context));
                    String[] allAvailableFunctionNames = getAllAvailableFunctionNames(availableFunctions);
                    // and initialize the Floating Action Button for the user to interact
                    initFloatingActionButton(availableFunctions, allAvailableFunctionNames);
                    // and set them for use in the empty list view
                    setFunctionPool(availableFunctions, allAvailableFunctionNames);

                }

            }
            // On error the pool falls back to all known functions, the same as an unrestricted TV.
            if(result == ERROR)
            {
                // still allow the user to change the functions that are shown (but start with all available ones)
                List<FunctionKeyItem> availableFunctions = getFunctionsFromIds(FunctionKeyItem.getAllFunctionIds(context));
                String[] allAvailableFunctionNames = getAllAvailableFunctionNames(availableFunctions);
                // and initialize the Floating Action Button for the user to interact
                initFloatingActionButton(availableFunctions, allAvailableFunctionNames);
                // and set them for use in the empty list view
                setFunctionPool(availableFunctions, allAvailableFunctionNames);
            }
        }
    }

    /**
     * Handles the action mode started by a long press; its only action is deleting the
     * long-pressed item.
     */
    private class ActionModeListener implements ActionMode.Callback
    {

        private MenuItem deleteFunction;


        private FunctionKeyItem getFunctionFromList(int position)
        {
            // The position must be a valid adapter position, which longClickedPosition is while
            // the mode started by a long press is active.
            return (FunctionKeyItem) adapter.getItem(position);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // get appropriate item from longClickedPosition
            FunctionKeyItem selectedItem = getFunctionFromList(longClickedPosition);
            // With no item at the recorded position, the mode is closed and the click is reported
            // as not handled.
            if (selectedItem == null)
            {
                mode.finish();
                return false;
            }

                // Menu items are compared by identity with the reference saved in
                // onCreateActionMode.
                if (item == deleteFunction)
                {
                    deleteFunction(selectedItem);
                    return true;
                }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.function_key_action, menu);

            mode.setTitle(R.string.dialog_title_deleteActionMode);

            // The reference is kept so onActionItemClicked can recognise the delete item.
            deleteFunction = menu.findItem(R.id.delete_function);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Clearing the position marks that no long press is pending, and notifying the adapter
            // redraws the grid.
            longClickedPosition = -1;

            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed, so nothing is rebuilt
            // here.
            return false;
        }
    }
}
