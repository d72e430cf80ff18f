/*
 * Subclass that shows the events of one station starting at a given time, both read from the
 * fragment arguments, with date headers placed between events. onViewCreated reads the arguments,
 * loadEpgListItems queries the events table and inserts headers, and showEpgDetails wraps the
 * items in an adapter wired to the inherited action listener.
 */
package de.zentanor.android.mecaremote.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import de.zentanor.android.mecaremote.models.content.EpgHeader;
import de.zentanor.android.mecaremote.models.content.EpgListItem;
import de.zentanor.android.mecaremote.models.database.EpgDatabase;
import de.zentanor.android.mecaremote.models.database.EpgEventsTable;
import de.zentanor.android.mecaremote.views.adapters.EpgDetailAdapter;

import java.util.List;

public class EpgEventListDetailFragment extends EpgDetailFragment
{
  public static final String ARG_START_TIME = "arg_start_time";
  public static final String ARG_STATION    = "arg_station";

  private List<EpgListItem> loadEpgListItems(int station, int startTime)
  {
    Context context = getContext();
    EpgDatabase db = EpgDatabase.getInstance(context);
    EpgEventsTable eventsTable = db.getEpgEventsTable();
    List<EpgListItem> epgListItems;

    // Both values must be positive. The -1 defaults that onViewCreated uses for missing arguments
    // therefore return null, and no adapter is set.
    if ((station > 0) && (startTime > 0)) {
      epgListItems = eventsTable.getEpgListItemsForUniqueId(station, startTime);
    } else {
      epgListItems = null;
    }

    if (epgListItems == null) {
      return null;
    }

    // insert a header before an event wherever EpgHeader.create returns one
    int startTimeLastEvent = -1;
    // When a header is inserted at index, the event moves one position later. The extra increment
    // steps past the header, and the usual one steps past the event. For example, in [A, B] with a
    // header before A, the list becomes [H, A, B] and index moves from 0 to 2, landing on B.
    int index = 0;
    while (index < epgListItems.size()) {
      EpgListItem epgListItem = epgListItems.get(index);
      int startTimeCurrentEvent = epgListItem.getStartTime();

      // For the first event the previous start time passed in is -1. After that it is the previous
      // event's start time, never a header's.
      EpgHeader divider = EpgHeader.create(context, startTimeLastEvent, startTimeCurrentEvent);
      if (divider != null) {
        epgListItems.add(index, divider);
        index++;
      }

      index++;

      startTimeLastEvent = startTimeCurrentEvent;
    }


    return epgListItems;
  }

  private void showEpgDetails(int station, int startTime)
  {
    List<EpgListItem> epgListItems = loadEpgListItems(station, startTime);
    if (epgListItems == null) {
      return;
    }

    EpgDetailAdapter adapter = new EpgDetailAdapter(epgListItems);
    adapter.setOnEpgActionListener(new EpgDetailFragment.EpgEventActionListener());

    setDetailsAdapter(adapter);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      int station = args.getInt(ARG_STATION, -1);
      int startTime = args.getInt(ARG_START_TIME, -1);

      showEpgDetails(station, startTime);
    }
  }
}
