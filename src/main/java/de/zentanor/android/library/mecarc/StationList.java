/*
 * Groups the stations of one list under a type code, name and table index. size delegates to
 * stations, so it throws NullPointerException while stations is null.
 */
package de.zentanor.android.library.mecarc;

import java.util.List;

public class StationList {
  public static final int INVALID_TYPE = 0;

  public static final int TV = 1;
  public static final int RADIO = 2;
  public static final int FAV_TV = 3;
  public static final int FAV_RADIO = 4;

  public int listType;
  public int tableIndex;
  public String name;
  public List<Station> stations;

  public int size() {
    return stations.size();
  }
}
