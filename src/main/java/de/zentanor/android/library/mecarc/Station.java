package de.zentanor.android.library.mecarc;

public class Station {

  public int uid;
  public byte[] name;
  public int programDataType;
  public int hiDef;
  public int version;
  public boolean hasEpg;
  /**
   * 5 is the charCode used when none is assigned. getName passes it with the raw name bytes to
   * StringConverter.
   */
  public int charCode = 5;

  /**
   * 3/8, 4/9 and 5/10 share a label, 1 gives an empty string, 0 gives "---", and any other value
   * gives "unknown".
   */
  public static String progDataTypeToString(int programDataType) {
    switch (programDataType) {
    case 1:
      return "";
    case 2:
      return "s";
    case 3:
      return "DVB-S";
    case 4:
      return "DVB-T";
    case 5:
      return "DVB-C";

    case 6:
      return "r";
    case 7:
      return "a";

    case 8:
      return "DVB-S";
    case 9:
      return "DVB-T";
    case 10:
      return "DVB-C";
    case 11:
      return "AV";
    case 0:
      return "---";
    default:
      return "unknown";
    }
  }

  public String getName() {
    return StringConverter.getStringOfCharCode(name, charCode);
  }

}
