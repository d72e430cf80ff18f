/*
 * Builds the fixed catalogue of remote function keys and looks entries up in it; each entry is a
 * localized title, a drawable icon and an integer key value. getAllFunctions is the single source,
 * and the title lookup, the value lookup and the id array each rebuild the whole list from
 * resources on every call, so results follow the current locale. Both lookups return the first
 * match or null, and getAllFunctionIds keeps the list's order.
 */
package de.zentanor.android.mecaremote.models.content;

import android.content.Context;

import de.zentanor.android.mecaremote.R;

import java.util.ArrayList;
import java.util.List;

public class FunctionKeyItem {
    /**
     * Localized display text; getItemForTitle compares against it with exact, case-sensitive
     * equals.
     */
    public String title;
	/**
	 * Drawable resource id; some entries share one, such as the five CEC entries using ic_cec.
	 */
	public int iconRes;
	/**
	 * Integer code for the function, read by getItemForValue and getAllFunctionIds; each value in
	 * the catalogue occurs once.
	 */
	public int keyValue;

	public FunctionKeyItem(String title,
			int iconRes,
			int keyValue)
	{
		this.title = title;
		this.iconRes = iconRes;
		this.keyValue = keyValue;
	}

    public String getTitle() {
        return title;
    }

    public int getKeyValue() {
        return keyValue;
    }

    /**
     * Leaves title null and both ints at 0; the lookup methods read no instance state, so an empty
     * instance is enough to call them.
     */
    public FunctionKeyItem()
	 {
	 }
    
    /**
     * Creates a new list of new items on each call, so a caller may change the result without
     * affecting later calls; titles come from string resources, so the same key has a different
     * title in each locale.
     */
    public static List<FunctionKeyItem> getAllFunctions(Context context){
        List<FunctionKeyItem> list = new ArrayList<>();

        // Key values are not contiguous (they go from 6 to 8 and from 20 to 22), so do not index
        // the list by key value: index 28, for example, holds key 37.
        FunctionKeyItem media_player_video = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mediaPlayerVideo), R.drawable.ic_videos, 1);
        FunctionKeyItem media_player_fotos = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mediaPlayerFotos), R.drawable.ic_images, 2);
        FunctionKeyItem media_player_music = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mediaPlayerMusic), R.drawable.ic_ton_settings, 3);
        FunctionKeyItem media_player_pvr = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mediaPlayerPVR), R.drawable.ic_archive, 4);
        FunctionKeyItem media_player_default = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mediaPlayerDefault), R.drawable.ic_mediaplayer, 5);
        FunctionKeyItem record_timer = new FunctionKeyItem(context.getResources().getString(R.string.function_name_recordTimer), R.drawable.ic_rec_plan, 6);
        FunctionKeyItem file_manager = new FunctionKeyItem(context.getResources().getString(R.string.function_name_fileManager), R.drawable.ic_filemanager, 8);
        FunctionKeyItem pictures_format = new FunctionKeyItem(context.getResources().getString(R.string.function_name_picturesFormat), R.drawable.ic_pict_format, 9);
        FunctionKeyItem subtitle = new FunctionKeyItem(context.getResources().getString(R.string.function_name_subtitle), R.drawable.ic_subtitles, 10);
        FunctionKeyItem sleep_Timer = new FunctionKeyItem(context.getResources().getString(R.string.function_name_sleepTimer), R.drawable.ic_sleep_timer, 11);
        FunctionKeyItem auto_switch_on = new FunctionKeyItem(context.getResources().getString(R.string.function_name_automaticSwitchOn), R.drawable.ic_auto_on, 12);
        FunctionKeyItem auto_switch_off = new FunctionKeyItem(context.getResources().getString(R.string.function_name_automaticSwitchOff), R.drawable.ic_auto_off, 13);
        FunctionKeyItem parental_control = new FunctionKeyItem(context.getResources().getString(R.string.function_name_parentalControl), R.drawable.ic_child_lock, 14);
        FunctionKeyItem tv_mode = new FunctionKeyItem(context.getResources().getString(R.string.function_name_tvMode), R.drawable.ic_list_tv, 15);
        FunctionKeyItem dvbRadioMode = new FunctionKeyItem(context.getResources().getString(R.string.function_name_dvbRadioMode), R.drawable.ic_dvb_radio, 16);
        FunctionKeyItem internetRadio = new FunctionKeyItem(context.getResources().getString(R.string.function_name_internetRadio), R.drawable.ic_internet_radio, 17);
        FunctionKeyItem av_connectors = new FunctionKeyItem(context.getResources().getString(R.string.function_name_avConnectors), R.drawable.ic_av, 18);
        FunctionKeyItem usb_remove = new FunctionKeyItem(context.getResources().getString(R.string.function_name_usbRemove), R.drawable.ic_unmount_usb, 19);
        FunctionKeyItem electronic_manual = new FunctionKeyItem(context.getResources().getString(R.string.function_name_electronicManual), R.drawable.ic_manual, 20);
        FunctionKeyItem screenOff = new FunctionKeyItem(context.getResources().getString(R.string.function_name_screenOff), R.drawable.ic_screen_off, 22);
        FunctionKeyItem cecMainMenu = new FunctionKeyItem(context.getResources().getString(R.string.function_name_cecMainMenu), R.drawable.ic_cec, 24);
        FunctionKeyItem cecSetupMenu = new FunctionKeyItem(context.getResources().getString(R.string.function_name_cecSetupMenu), R.drawable.ic_cec, 25);
        FunctionKeyItem cecMediaTopMenu = new FunctionKeyItem(context.getResources().getString(R.string.function_name_cecMediaTopMenu), R.drawable.ic_cec, 26);
        FunctionKeyItem cecMediaContextMenu = new FunctionKeyItem(context.getResources().getString(R.string.function_name_cecMediaContextMenu), R.drawable.ic_cec, 27);
        FunctionKeyItem soundSettings = new FunctionKeyItem(context.getResources().getString(R.string.function_name_soundSettings), R.drawable.ic_ton_settings, 28);
        FunctionKeyItem serverStandBy = new FunctionKeyItem(context.getResources().getString(R.string.function_name_serverStandBy), R.drawable.ic_server_standby, 30);
        FunctionKeyItem equalizer = new FunctionKeyItem(context.getResources().getString(R.string.function_name_equalizer), R.drawable.ic_equalizer, 31);
        FunctionKeyItem dDConfigMenu = new FunctionKeyItem(context.getResources().getString(R.string.function_name_3DConfigMenu), R.drawable.ic_3d, 32);
        FunctionKeyItem switchStateDisplay = new FunctionKeyItem(context.getResources().getString(R.string.function_name_switchStateDisplay), R.drawable.switch_status_display, 37);
        FunctionKeyItem openPictureSettings = new FunctionKeyItem(context.getResources().getString(R.string.function_name_openPictureSettings), R.drawable.ic_eye, 39);
        FunctionKeyItem openProgrammeInfo = new FunctionKeyItem(context.getResources().getString(R.string.function_name_openProgrammeInfo), R.drawable.ic_manual, 40);
        FunctionKeyItem openCecDeviceInfo = new FunctionKeyItem(context.getResources().getString(R.string.function_name_openCecDeviceInfo), R.drawable.ic_cec, 41);
        // openWolList has key 38 but is added after openCecDeviceInfo (41), so the list, and
        // therefore getAllFunctionIds, is not sorted by key value.
        FunctionKeyItem openWolList = new FunctionKeyItem(context.getResources().getString(R.string.function_name_openWolList), R.drawable.ic_wol_black, 38);
        FunctionKeyItem mousePointerToggle = new FunctionKeyItem(context.getResources().getString(R.string.function_name_mousePointerToggle), R.drawable.ic_cursor, 42);
        FunctionKeyItem speakersOnOff = new FunctionKeyItem(context.getResources().getString(R.string.function_name_speakersOnOff), R.drawable.ic_rc_mute, 43);
        new FunctionKeyItem(context.getResources().getString(R.string.function_name_pictureDemoMode), R.drawable.ic_demo_mode, 44);
        // This sequence of add calls sets the order and content of the 35-entry list that callers
        // and getAllFunctionIds see.
        list.add(media_player_video);
        list.add(media_player_fotos);
        list.add(media_player_music);
        list.add(media_player_pvr);
        list.add(media_player_default);
        list.add(record_timer);
        list.add(file_manager);
        list.add(pictures_format);
        list.add(subtitle);
        list.add(sleep_Timer);
        list.add(auto_switch_on);
        list.add(auto_switch_off);
        list.add(parental_control);
        list.add(tv_mode);
        list.add(dvbRadioMode);
        list.add(internetRadio);
        list.add(av_connectors);
        list.add(usb_remove);
        list.add(electronic_manual);
        list.add(screenOff);
        list.add(cecMainMenu);
        list.add(cecSetupMenu);
        list.add(cecMediaTopMenu);
        list.add(cecMediaContextMenu);
        list.add(soundSettings);
        list.add(serverStandBy);
        list.add(equalizer);
        list.add(dDConfigMenu);
        list.add(switchStateDisplay);
        list.add(openPictureSettings);
        list.add(openProgrammeInfo);
        list.add(openCecDeviceInfo);
        list.add(openWolList);
        list.add(mousePointerToggle);
        list.add(speakersOnOff);

        return list;
    }

    /**
     * Searches a freshly built list and returns the first item whose localized title equals the
     * argument, or null; a title saved under another locale will not match, and a null argument
     * returns null because String.equals(null) is false.
     */
    public FunctionKeyItem getItemForTitle(String title, Context context){
        List<FunctionKeyItem> functionKeyItems = getAllFunctions(context);
        for (FunctionKeyItem item: functionKeyItems
             ) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }
    /**
     * Same search by key value: value 38 returns the open-WOL item even though it sits at index
     * 32, and a value not in the catalogue, such as 7, returns null.
     */
    public FunctionKeyItem getItemForValue(int value, Context context){
        for (FunctionKeyItem item: getAllFunctions(context)
                ) {

            if (item.getKeyValue() == value) {
                return item;
            }
        }
        return null;

    }
    /**
     * Copies each key value, in list order, into an array of the list's length (35 entries); the
     * titles resolved to build the list are thrown away.
     */
    public static int[] getAllFunctionIds(Context context){
        List<FunctionKeyItem> functionKeyItems = getAllFunctions(context);
        int[] keyValues = new int[functionKeyItems.size()];
        for (int i = 0; i < functionKeyItems.size(); i++) {
            keyValues[i] = functionKeyItems.get(i).getKeyValue();
        }
        return keyValues;
    }
}
