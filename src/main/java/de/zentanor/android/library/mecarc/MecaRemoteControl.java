/*
 * Declares the Java face of the native mecarc library. It holds three listener interfaces whose
 * callbacks carry device strings, static native methods keyed by an id, udn or uuid string, and
 * blocks of int code constants. The init method works in a fixed order: it calls start and
 * registers all three listeners on a background thread, and only after that calls search on the
 * main thread. The listener objects are held only on the native side through the set and get
 * methods, with no Java field.
 */
package de.zentanor.android.library.mecarc;

import android.os.AsyncTask;

public class MecaRemoteControl {

  /**
   * Only the added callback carries the udn and friendly name, while removal passes a single id
   * string. Anything shown for a device must therefore be kept by the listener from the added
   * call.
   */
  public interface TvListener {
    public void tvAdded(String udn, String friendlyName);

    public void tvRemoved(String id);
  }

  /**
   * The added callback carries seven strings in the same order that RendererListener uses, so one
   * handler can serve both interfaces.
   */
  public interface ServerListener {
    public void serverAdded(String descriptionUrl, String devType, String udn, String friendlyName, String manufacturer,
        String modelDevice, String modelName);

    public void serverRemoved(String id);
  }

  public interface RendererListener {
    public void rendererAdded(String descriptionUrl, String devType, String udn, String friendlyName, String manufacturer,
        String modelDevice, String modelName);

    public void rendererRemoved(String id);
  }

  /**
   * Must be called on the main thread, as AsyncTask.execute requires. start and the three setters
   * run in this order in doInBackground, off the main thread, and init returns at once without
   * waiting for them.
   */
  public static void init(final TvListener listener, final ServerListener serverListener,
      final RendererListener rendererListener) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        MecaRemoteControl.start();
        MecaRemoteControl.setTvListener(listener);
        MecaRemoteControl.setServerListener(serverListener);
        MecaRemoteControl.setRendererListener(rendererListener);
        return null;
      }

      @Override
      protected void onPostExecute(final Void result) {
        // onPostExecute runs on the main thread after doInBackground returns, so search is issued
        // only once all three listeners are registered.
        MecaRemoteControl.search();
      }
    };
    task.execute();
  }

  public static native boolean isRunning();

  public static native boolean start();

  public static native boolean addTvByUrl(String address);

  public static native boolean search();

  public static native boolean clear();

  public static native void stop();

  static {
    // Runs when the class is first used, before any native method can be called, and a missing
    // library raises UnsatisfiedLinkError here. StationTable and TvTimer load the same name, and a
    // repeated load of an already loaded library is ignored.
    System.loadLibrary("mecarc");
  }

  /**
   * Key codes map each digit to its value plus one, so KEY0 is 1 and KEY9 is 10. The numbering
   * skips 31, 32, 50 and 53 to 61, and the block from RETURN to EXIT is declared out of numeric
   * order. No key beyond the digit run can be derived by arithmetic.
   */
  public static final int MECARC_KEY0 = 1;
  public static final int MECARC_KEY1 = 2;
  public static final int MECARC_KEY2 = 3;
  public static final int MECARC_KEY3 = 4;
  public static final int MECARC_KEY4 = 5;
  public static final int MECARC_KEY5 = 6;
  public static final int MECARC_KEY6 = 7;
  public static final int MECARC_KEY7 = 8;
  public static final int MECARC_KEY8 = 9;
  public static final int MECARC_KEY9 = 10;
  public static final int MECARC_OFF_ON = 11;
  public static final int MECARC_F1 = 12;
  public static final int MECARC_F2 = 13;
  public static final int MECARC_F3 = 14;
  public static final int MECARC_TV_R = 15;
  public static final int MECARC_AV = 16;
  public static final int MECARC_RADIO = 17;
  public static final int MECARC_BLUE = 18;
  public static final int MECARC_YELLOW = 19;
  public static final int MECARC_WHITE = 20;
  public static final int MECARC_GREEN = 21;
  public static final int MECARC_RED = 22;
  public static final int MECARC_UP = 23;
  public static final int MECARC_DOWN = 24;
  public static final int MECARC_LEFT = 25;
  public static final int MECARC_RIGHT = 26;
  public static final int MECARC_VOLUME_UP = 27;
  public static final int MECARC_VOLUME_DOWN = 28;
  public static final int MECARC_HELP = 29;
  public static final int MECARC_PIP = 30;
  public static final int MECARC_EPG = 37;
  public static final int MECARC_VIDEO_TEXT = 36;
  public static final int MECARC_MUTE = 35;
  public static final int MECARC_STILL = 34;
  public static final int MECARC_RETURN = 33;
  public static final int MECARC_OK = 39;
  public static final int MECARC_MENU = 38;
  public static final int MECARC_EXIT = 40;
  public static final int MECARC_REWIND = 41;
  public static final int MECARC_WIND = 42;
  public static final int MECARC_PLAY = 43;
  public static final int MECARC_STOP = 44;
  public static final int MECARC_RECORD = 45;
  public static final int MECARC_CHANNEL_NEXT = 46;
  public static final int MECARC_CHANNEL_PREVIOUS = 47;
  public static final int MECARC_HOME = 48;
  public static final int MECARC_SOURCE = 49;
  public static final int MECARC_OFF = 51;
  public static final int MECARC_ON = 52;
  public static final int MECARC_TURN_RIGHT = 62;
  public static final int MECARC_TURN_LEFT = 63;
  public static final int MECARC_SKIP_BACKWARD = 64;
  public static final int MECARC_SKIP_FORWARD = 65;
  public static final int MECARC_PURE_PAUSE = 66;
  public static final int MECARC_PURE_PLAY = 67;
  public static final int MECARC_TOUCH = 68;
  public static final int MECARC_DOUBLE_TOUCH = 69;
  public static final int MECARC_SWIPE_UP = 70;
  public static final int MECARC_SWIPE_DOWN = 71;
  public static final int MECARC_SWIPE_LEFT = 72;
  public static final int MECARC_SWIPE_RIGHT = 73;

  /**
   * 0xff is 255, far above every other key code, which all lie between 1 and 73.
   */
  public static final int MECARC_DEVICE_SELECT = 0xff;

  /**
   * Codes 0 to 2, and the same series continues with 3 to 5 in the TV link constants below.
   */
  public static final int MESSAGE_TYPE_STRING = 0;
  public static final int MESSAGE_TYPE_CHARACTER = 1;
  public static final int MESSAGE_TYPE_MESSAGE_BOX = 2;

  /**
   * Data type codes 1 to 11 with no gaps. Station.progDataTypeToString turns each into a short
   * label and returns "---" for 0.
   */
  public static final int TYPE_TV_TERRESTRIAL = 1;
  public static final int TYPE_TV_SATELLITE = 2;
  public static final int TYPE_TV_DVB_SATELLITE = 3;
  public static final int TYPE_TV_DVB_TERRESTRIAL = 4;
  public static final int TYPE_TV_DVB_CABLE = 5;
  public static final int TYPE_RADIO = 6;
  public static final int TYPE_TV_CABLE = 7;
  public static final int TYPE_RADIO_DVB_SATELLITE = 8;
  public static final int TYPE_RADIO_DVB_TERRESTRIAL = 9;
  public static final int TYPE_RADIO_DVB_CABLE = 10;
  public static final int TYPE_TV_AV = 11;

  public static final int MESSAGE_TYPE_TV_SERVICE_LINK = 3;
  public static final int MESSAGE_TYPE_TV_COMMAND_LINK = 4;
  public static final int MESSAGE_TYPE_TV_APP_LINK = 5;

  /**
   * Function codes share one int space without duplicates but are declared out of order and skip
   * 7, 23, 29 and 33 to 36. SWITCH_STATE_DISPLAY, declared apart further down, fills 37.
   */
  public static final int MEMORIZE_CURRENT_PROG = 21;
  public static final int OPEN_MEDIA_PLAYER_VID_SETTINGS = 1;
  public static final int OPEN_MEDIA_PLAYER_PHOTO_SETTINGS = 2;
  public static final int OPEN_MEDIA_PLAYER_MUSIC_SETTINGS = 3;
  public static final int OPEN_MEDIA_PLAYER_PVR_SETTINGS = 4;
  public static final int OPEN_MEDIA_PLAYER_DEFAULT_SETTINGS = 5;
  public static final int OPEN_RECORD_TIMER_DIALOG = 6;
  public static final int OPEN_SLEEPTIMER_DIALOG = 11;

  public static final int OPEN_AUTOMATIC_SWITCH_ON = 12;
  public static final int OPEN_AUTOMATIC_SWITCH_OFF = 13;
  public static final int OPEN_PARENTAL_CONTROL_DIALOG = 14;

  public static final int SWITCH_TO_TV_MODE = 15;
  public static final int SWITCH_TO_DVB_RADIO_MODE = 16;
  public static final int OPEN_INTERNET_RADIO = 17;
  public static final int OPEN_AV_CONNECTORS_DIALOG = 18;
  public static final int OPEN_USB_REMOVE_DIALOG = 19;
  public static final int OPEN_ELECTRONIC_MANUAL = 20;
  public static final int OPEN_PICTURE_FORMAT_DIALOG = 9;
  public static final int OPEN_SUBTITLE_MENU = 10;
  public static final int OPEN_FILEMANAGER = 8;

  public static final int SWITCH_INTO_SERVER_STANDBY = 30;
  public static final int SWITCH_SCREEN_OFF = 22;
  public static final int OPEN_3D_CONFIG_DIALOG = 32;
  public static final int OPEN_EQUALIZER = 31;
  public static final int OPEN_SOUND_SETTINGS_DIALOG = 28;
  public static final int OPEN_CEC_DEVICES_MAIN_MENU = 24;
  public static final int OPEN_CEC_DEVICES_SETUP_MENU = 25;
  public static final int OPEN_CEC_MEDIA_TOP_MENU = 26;
  public static final int OPEN_CEC_MEDIA_CONTEXT_MENU = 27;
  public static final int OPEN_WOL_DEVICE_LIST = 38;
  public static final int OPEN_PICTURE_SETTINGS = 39;
  public static final int OPEN_PROGRAMME_INFORMATION = 40;
  public static final int OPEN_CEC_INFORMATION_DIALOG = 41;
  public static final int MOUSE_POINTER_TOGGLE = 42;
  public static final int SPEAKERS_ON_OFF = 43;
  public static final int PICTURE_DEMO_MODE = 44;

  public static final int SWITCH_STATE_DISPLAY = 37;

  public static native int[] getAvailableFuncIds(String id);

  public static native boolean sendKey(String uuid, int key, int keyType);

  public static native boolean switchToStation(String id, int progNum);

  public static native boolean sendText(String id, String text, int messageType);

  /**
   * Takes the MAC address as raw bytes rather than text, so a caller must parse any written form
   * first.
   */
  public static native boolean wakeOnLan(byte[] macAddress);

  public static native int executeTvFunction(String id, int funcId);

  public static native String getHost(String udn);

  /**
   * Each get method returns whatever the native side holds, and getListener is the getter paired
   * with setTvListener.
   */
  public static native void setTvListener(TvListener listener);

  public static native TvListener getListener();

  public static native void setServerListener(ServerListener listener);

  public static native ServerListener getServerListener();

  public static native void setRendererListener(RendererListener listener);

  public static native RendererListener getRendererListener();

}
