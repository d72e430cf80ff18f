/*
 * Holds one station's fields as plain public data. The name is kept as raw bytes and decoded
 * through StringConverter with charCode on every getName call.
 */
package de.zentanor.android.library.mecarc;

public class Station {

  public int uid;
  public byte[] name;
  public int programDataType;
  public int hiDef;
  public int version;
  public boolean hasEpg;
  /**
   * Starts at 5 and is used as is by getName unless a caller assigns another value.
   */
  public int charCode = 5;

  /**
   * TV and radio DVB codes share labels, so 3 and 8 both give "DVB-S". 0 gives "---", and any
   * other value outside 1 to 11, such as 12, gives "unknown".
   */
  public static String progDataTypeToString(int programDataType) {
    switch (programDataType) {
    case MecaRemoteControl.TYPE_TV_TERRESTRIAL:
      return "";
    case MecaRemoteControl.TYPE_TV_SATELLITE:
      return "s";
    case MecaRemoteControl.TYPE_TV_DVB_SATELLITE:
      return "DVB-S";
    case MecaRemoteControl.TYPE_TV_DVB_TERRESTRIAL:
      return "DVB-T";
    case MecaRemoteControl.TYPE_TV_DVB_CABLE:
      return "DVB-C";

    case MecaRemoteControl.TYPE_RADIO:
      return "r";
    case MecaRemoteControl.TYPE_TV_CABLE:
      return "a";

    case MecaRemoteControl.TYPE_RADIO_DVB_SATELLITE:
      return "DVB-S";
    case MecaRemoteControl.TYPE_RADIO_DVB_TERRESTRIAL:
      return "DVB-T";
    case MecaRemoteControl.TYPE_RADIO_DVB_CABLE:
      return "DVB-C";
    case MecaRemoteControl.TYPE_TV_AV:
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
