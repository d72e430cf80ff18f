/*
 * Exposes a station table held in the mecarc native library through static methods only, with no
 * Java state. Lists are addressed by an int index, and stations within a list by int positions
 * passed as arrays, so one call can cover several stations. The class loads mecarc itself, so it
 * works without MecaRemoteControl being touched first.
 */
package de.zentanor.android.library.mecarc;

public class StationTable {
  public static final int MAX_FAV_LISTS = 8;

  static {
    // Runs before the first native call here, and loading the same library again from another
    // class is ignored.
    System.loadLibrary("mecarc");
  }

  public static native int getCurrentProgNumber(String id);

  public static native void clear();

  public static native boolean readStationTable(String file);

  public static native boolean writeStationTable(String file);

  public static native int getStationTableVersion();

  public static native boolean receiveStationTable(String id);

  public static native boolean sendStationTable(String id);

  public static native int getStationListCount();

  public static native int getStationListType(int stationListIndex);

  public static native int getStationListCountByType(int listType);

  public static native int[] getStationListIndexesByType(int listType);

  public static native String[] getStationListNames();

  public static native String[] getStationListNamesByType(int listType);

  public static native StationList getStationList(int stationListIndex);

  public static native boolean newFavList(String name, int listType);

  public static native boolean removeFavList(int favListIndex);

  /**
   * Adds the stations at the given positions of one list to the favourite list favListIndex.
   */
  public static native boolean addStationsToFavList(int stationListIndex, int[] stationIndexes, int favListIndex);

  public static native boolean removeStations(int favListIndex, int[] stationIndexes);

  public static native boolean moveStations(int stationListIndex, int[] stationIndexes, int destination);

  public static native boolean renameStation(int stationListIndex, int stationIndex, String newStationName);

  public static native int[] searchStations(String searchTerm, int stationListIndex);
}
