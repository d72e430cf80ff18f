/*
 * Models a grid of remote-control buttons for one named screen, turning each key code into an icon
 * bitmap and a description through two static tables. Column widths and row heights are kept as
 * fractions of the available size, and layout turns them into a hit rectangle (the whole cell) and
 * a draw rectangle (the centred icon) for every button. A caller first calls restore, which reads
 * the column count and fractions from SharedPreferences kept separately per name and screen
 * orientation, or else builds a near-square default grid. After that, layout places the buttons,
 * resizeColumn and resizeRow adjust the fractions, and store saves them. buttonAt maps a touch
 * point to a button, and Button.press sends its key through RemoteControlService.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import androidx.appcompat.widget.AppCompatButton;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static de.zentanor.android.library.mecarc.MecaRemoteControl.*;

public class ButtonLayout {

	/**
	 * Used as prefixes with an index appended, so column 0 is saved under "width0" and row 2 under
	 * "height2".
	 */
	private static final String COLUMN = "width";
	private static final String ROW = "height";
	private static final String COLS = "cols";
	private static final String KEY = "button_key";
	private static final String NUMBER_OF_BUTTONS = "numberOfButtons";
    private static final String BUILD_NUMBER = "buildNumber";

    /**
     * getPreferences appends the layout name and the orientation to this prefix, so portrait and
     * landscape keep separate grids.
     */
    public static final String PREFERENCE_BUTTONS = "de.zentanor.android.mecaremote.views.widget.ButtonLayout.PREFERENCE_BUTTONS.";

    /**
     * Every key handed to the constructor needs an entry in both tables: an unknown key gives
     * resource id 0 here, and in descriptionMap it yields null, which getDescriptionForKey unboxes
     * and so throws NullPointerException.
     */
    private static final SparseIntArray keyToIcon = new SparseIntArray();
    private static final Map<Integer, Integer> descriptionMap = new HashMap<Integer, Integer>();

	static {
        keyToIcon.put(RcView.MORE_BUTTONS, R.drawable.ic_rc_buttons);

        keyToIcon.put(MECARC_CHANNEL_PREVIOUS, R.drawable.ic_rc_channel_minus);
        keyToIcon.put(MECARC_CHANNEL_NEXT, R.drawable.ic_rc_channel_plus);
        keyToIcon.put(MECARC_VOLUME_UP, R.drawable.ic_rc_volume_up);
        keyToIcon.put(MECARC_VOLUME_DOWN, R.drawable.ic_rc_volume_down);

        keyToIcon.put(MECARC_UP, R.drawable.ic_cursor_up);
        keyToIcon.put(MECARC_DOWN, R.drawable.ic_cursor_down);
        keyToIcon.put(MECARC_LEFT, R.drawable.ic_cursor_left);
        keyToIcon.put(MECARC_RIGHT, R.drawable.ic_cursor_right);

        keyToIcon.put(MECARC_WHITE, R.drawable.ic_rc_portal);
        keyToIcon.put(MECARC_OK, R.drawable.ic_rc_ok_new);
        keyToIcon.put(MECARC_HOME, R.drawable.ic_rc_home);
        keyToIcon.put(MECARC_RETURN, R.drawable.ic_rc_back);
        keyToIcon.put(MECARC_MUTE, R.drawable.ic_rc_mute);

        keyToIcon.put(MECARC_REWIND, R.drawable.ic_rc_rewind);
        keyToIcon.put(MECARC_WIND, R.drawable.ic_rc_forward);
        keyToIcon.put(MECARC_STOP, R.drawable.ic_rc_stop);
        keyToIcon.put(MECARC_PLAY, R.drawable.ic_rc_play);
        keyToIcon.put(MECARC_PURE_PAUSE, R.drawable.ic_rc_pause);
        keyToIcon.put(MECARC_RECORD, R.drawable.ic_rc_record);

        keyToIcon.put(MECARC_KEY1, R.drawable.ic_rc_1);
        keyToIcon.put(MECARC_KEY2, R.drawable.ic_rc_2);
        keyToIcon.put(MECARC_KEY3, R.drawable.ic_rc_3);
        keyToIcon.put(MECARC_KEY4, R.drawable.ic_rc_4);
        keyToIcon.put(MECARC_KEY5, R.drawable.ic_rc_5);
        keyToIcon.put(MECARC_KEY6, R.drawable.ic_rc_6);
        keyToIcon.put(MECARC_KEY7, R.drawable.ic_rc_7);
        keyToIcon.put(MECARC_KEY8, R.drawable.ic_rc_8);
        keyToIcon.put(MECARC_KEY9, R.drawable.ic_rc_9);
        keyToIcon.put(MECARC_KEY0, R.drawable.ic_rc_0);

        keyToIcon.put(MECARC_RED, R.drawable.ic_rc_red);
        keyToIcon.put(MECARC_GREEN, R.drawable.ic_rc_green);
        keyToIcon.put(MECARC_YELLOW, R.drawable.ic_rc_yellow);
        keyToIcon.put(MECARC_BLUE, R.drawable.ic_rc_blue);

        keyToIcon.put(MECARC_EXIT, R.drawable.ic_rc_exit);
        keyToIcon.put(MECARC_F1, R.drawable.ic_rc_f1);
        keyToIcon.put(MECARC_F2, R.drawable.ic_rc_f2);
        keyToIcon.put(MECARC_F3, R.drawable.ic_rc_f3);
        keyToIcon.put(MECARC_VIDEO_TEXT, R.drawable.ic_rc_text);
        keyToIcon.put(MECARC_EPG, R.drawable.ic_rc_epg);
        keyToIcon.put(MECARC_OFF_ON, R.drawable.ic_rc_off);
        keyToIcon.put(MECARC_SOURCE, R.drawable.ic_rc_av);
        keyToIcon.put(MECARC_PIP, R.drawable.ic_rc_pip);
        keyToIcon.put(MECARC_HELP, R.drawable.ic_rc_help);

        descriptionMap.put(RcView.MORE_BUTTONS, R.string.button_name_moreButtons);

        descriptionMap.put(MECARC_CHANNEL_PREVIOUS, R.string.button_name_channelPrev);
        descriptionMap.put(MECARC_CHANNEL_NEXT, R.string.button_name_channelNext);
        descriptionMap.put(MECARC_VOLUME_UP, R.string.button_name_volumeUp);
        descriptionMap.put(MECARC_VOLUME_DOWN, R.string.button_name_volumeDown);

        descriptionMap.put(MECARC_UP, R.string.button_name_mecarcUp);
        descriptionMap.put(MECARC_DOWN, R.string.button_name_mecarcDown);
        descriptionMap.put(MECARC_LEFT, R.string.button_name_mecarcLeft);
        descriptionMap.put(MECARC_RIGHT, R.string.button_name_mecarcRight);

        descriptionMap.put(MECARC_WHITE, R.string.button_name_White);
        descriptionMap.put(MECARC_OK, R.string.button_name_OK);
        descriptionMap.put(MECARC_HOME, R.string.button_name_Home);
        descriptionMap.put(MECARC_RETURN, R.string.button_name_Return);
        descriptionMap.put(MECARC_MUTE, R.string.button_name_Mute);

        descriptionMap.put(MECARC_REWIND, R.string.button_name_Rewind);
        descriptionMap.put(MECARC_WIND, R.string.button_name_Wind);
        descriptionMap.put(MECARC_STOP, R.string.button_name_Stop);
        descriptionMap.put(MECARC_PLAY, R.string.button_name_Play);
        descriptionMap.put(MECARC_PURE_PAUSE, R.string.button_name_PurePause);
        descriptionMap.put(MECARC_RECORD, R.string.button_name_Record);

        descriptionMap.put(MECARC_KEY1, R.string.button_name_Key1);
        descriptionMap.put(MECARC_KEY2, R.string.button_name_Key2);
        descriptionMap.put(MECARC_KEY3, R.string.button_name_Key3);
        descriptionMap.put(MECARC_KEY4, R.string.button_name_Key4);
        descriptionMap.put(MECARC_KEY5, R.string.button_name_Key5);
        descriptionMap.put(MECARC_KEY6, R.string.button_name_Key6);
        descriptionMap.put(MECARC_KEY7, R.string.button_name_Key7);
        descriptionMap.put(MECARC_KEY8, R.string.button_name_Key8);
        descriptionMap.put(MECARC_KEY9, R.string.button_name_Key9);
        descriptionMap.put(MECARC_KEY0, R.string.button_name_Key0);

        descriptionMap.put(MECARC_RED, R.string.button_name_red);
        descriptionMap.put(MECARC_GREEN, R.string.button_name_green);
        descriptionMap.put(MECARC_YELLOW, R.string.button_name_yellow);
        descriptionMap.put(MECARC_BLUE, R.string.button_name_blue);

        descriptionMap.put(MECARC_EXIT, R.string.button_name_Exit);
        descriptionMap.put(MECARC_F1, R.string.button_name_F1);
        descriptionMap.put(MECARC_F2, R.string.button_name_F2);
        descriptionMap.put(MECARC_F3, R.string.button_name_F3);
        descriptionMap.put(MECARC_VIDEO_TEXT, R.string.button_name_VideoText);
        descriptionMap.put(MECARC_EPG, R.string.button_name_EPG);
        descriptionMap.put(MECARC_OFF_ON, R.string.button_name_OffOn);
        descriptionMap.put(MECARC_SOURCE, R.string.button_name_Source);
        descriptionMap.put(MECARC_PIP, R.string.button_name_PIP);
        descriptionMap.put(MECARC_HELP, R.string.button_name_Help);
    }
	
	/**
	 * An inner class, so it reaches the outer layout's context. src covers the full bitmap, dst is
	 * where the scaled and centred icon goes, and hit is the whole grid cell used by buttonAt.
	 */
	public class Button extends AppCompatButton {
		public Bitmap   bitmap;
		public String   description;
		public final Rect src = new Rect();
		public final Rect hit = new Rect();
		public final Rect dst = new Rect();
		public int key;
		
		public Button(int key) {
			super(ButtonLayout.this.context);
			this.key = key;
			this.bitmap = getBitmapForKey(key);
			this.description = getDescriptionForKey(key);
			// Force dark exists only from Android Q, and turning it off keeps the system from
			// recolouring the icons.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				setForceDarkAllowed(false);
			}
		}

        public void press() {
            RemoteControlService.sendKey(ButtonLayout.this.context, key);
        }
	}


	private Context context;
	private String  name;
    private int[]   keys;
	private int     rows;
	private int     cols;
	private int     numberOfButtons;
	/**
	 * Given in dp and turned into pixels once in the constructor; at density 2 it becomes 16 px.
	 */
	private float   padding = 8f;
			
	private ArrayList<Button> buttons;
	private ArrayList<Float> colWidths;
	private ArrayList<Float> rowHeights;
	
	public ButtonLayout(Context context, String name, int[] keys) {
		this.context = context;
		this.name = name;
        this.keys = keys;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		padding *= metrics.density;
		
		buttons = new ArrayList<>();
		colWidths = new ArrayList<>();
		rowHeights = new ArrayList<>();
	}
	


	private void add(int key) {
		buttons.add(new Button(key));
	}

	
	private Bitmap getBitmapForKey(int key) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false loads the bitmap at its stored pixel size without density scaling, so
        // layoutButton compares the real pixel size with the cell.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), keyToIcon.get(key), options);
	}
	
	private String getDescriptionForKey(int key) {
		return context.getString(descriptionMap.get(key));
	}
	
	private SharedPreferences getPreferences() {
		// The orientation is a Configuration constant, so each name gets one preference file for
		// portrait and another for landscape.
		String preferenceKey   = PREFERENCE_BUTTONS + name + "." + context.getResources().getConfiguration().orientation;
		return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
	}
	
	/**
	 * Builds the default grid: one button per key in the given order, then a grid at least as
	 * large as the button count, with equal fractions.
	 */
	private void init() {
        for (int key : keys) {
            add(key);
        }
		
		// Starts from the rounded square root, then widens by whole columns: 5 buttons give sqrt
		// 2.24, rounded to 2, and 2x2 = 4 < 5 raises cols to 3, giving 3x2. 7 buttons give 3x3
		// directly. With no keys, cols and rows stay 0 and no fractions are added.
		cols = rows = (int)Math.round(Math.sqrt(numberOfButtons = buttons.size()));
		while (cols * rows < numberOfButtons) {
			cols++;
		}
		
		float w = 1.0f / cols;
		float h = 1.0f / rows;
		
		for (int i = 0; i < cols; ++i) {
			colWidths.add(w);
		}
		for (int i = 0; i < rows; ++i) {
			rowHeights.add(h);
		}
	}
	
	
	/**
	 * Icons are never scaled up, only down when they exceed the cell minus the padding. Example: a
	 * 100x60 cell with 16 px padding and a 96x96 icon gives base = 60 - 16 = 44, so the icon
	 * becomes 44x44 and is drawn at left+28, top+8.
	 */
	private void layoutButton(Button button, int left, int top, int width, int height) {

		int w = button.bitmap.getWidth();
		int h = button.bitmap.getHeight();
		
		button.src.set(0, 0, w, h);
		if (w > width - padding || h > height - padding) {
			// scale the bitmap down to fit the cell, keeping its aspect ratio
			float base = Math.min(width, height) - padding;
			if (w > h) {
				h = Math.round(h / (float) w * base);
				w = Math.round(base);
			} else {
				w = Math.round(w / (float) h * base);
				h = Math.round(base);
			}
		}
		
		int dstLeft = left + (width  - w) / 2;
		int dstTop  = top  + (height - h) / 2;
		
		button.dst.set(dstLeft, dstTop, dstLeft + w, dstTop + h);
		button.hit.set(left, top, left + width, top + height);
	}
	
	
	/**
	 * Scales one fragment, clamps it to [0.1, 0.9], spreads the opposite change evenly over the
	 * others with a floor of 0.1, then shrinks everything proportionally if the sum goes above 1.
	 * Sums below 1 are left as they are.
	 */
	private void resizeFragments(ArrayList<Float> fragments, int index, float factor) {
		
		float before = fragments.get(index);
		float now    = before * factor;
		
		if (now > 0.9f) now = 0.9f; else if (now < 0.1f) now = 0.1f;
		
		fragments.set(index, now);
		
		int others = fragments.size();
		// With one fragment there are no others to adjust, so only the clamp applies.
		if (others < 2) return;
		
		// Example: three columns of 0.333 and factor 1.5 give 0.5, change 0.0833 each, others
		// 0.25, sum 1.0. For 0.8/0.1/0.1 with factor 1.1, the others stay at the 0.1 floor, the
		// sum is 1.08, and everything is scaled down to 0.815/0.093/0.093, just under the floor.
		float changeInOthers = (now - before) / (others - 1);
		float sum = now;
		for (int k = 0; k < others; k++) {
			if (k != index) {
				now = Math.max(0.1f, fragments.get(k) - changeInOthers);
				fragments.set(k, now);
				sum += now;
			}
		}
		
		if (sum > 1.0f) {
			factor = 1.0f / sum;
			for (int k = 0; k < others; k++) {
				fragments.set(k, fragments.get(k) * factor);
			}			
		}
	}
	

	/**
	 * Repeats the pattern cyclically without normalising it: {0.5, 0.25} over three entries gives
	 * 0.5, 0.25, 0.5. The pattern must be non-empty whenever fragments is non-empty, or k % 0
	 * throws ArithmeticException.
	 */
	public static void setFragments(ArrayList<Float> fragments, float[] pattern) {
		int n = fragments.size();
		for (int k = 0; k < n; k++) {
			fragments.set(k, pattern[k % pattern.length]);
		}
	}
	
	
	/**
	 * Returns the first button whose cell contains the point, or null. Rect.contains includes the
	 * left and top edges but not the right and bottom, so a point on a shared edge belongs to
	 * exactly one cell. Before layout runs, every hit rectangle is empty and nothing matches.
	 */
	public Button buttonAt(int x, int y) {
		for (int k = 0; k < numberOfButtons; k++) {
			Button button = buttons.get(k);
			if (button.hit.contains(x, y)) {
				return button;
			}
		}
		return null;
	}
	
	/**
	 * The returned lists are the live fields, so changes made by the caller alter the next layout.
	 */
	public ArrayList<Button> getButtons() {
		return buttons;
	}
	
	public ArrayList<Float> getColWidths() {
		return colWidths;
	}
	public int getColumnCount() {
		return cols;
	}
	
	public int getNumberOfButtons() {
		return numberOfButtons;
	}
	
	public int getRowCount() {
		return rows;
	}
	
	public ArrayList<Float> getRowHeights() {
		return rowHeights;
	}
	
	
	/**
	 * Walks the cells row by row, sizing each one as round(fraction × size) and adding up the
	 * offsets. With 300 px and three 1/3 columns, the cells start at 0, 100 and 200. Because each
	 * size is rounded on its own, the total can differ from width or height by a few pixels.
	 */
	public void layout(int width, int height) {
		
		int k = 0;
		
		int top = 0;
		for (int r = 0; r < rows; r++) {
			int h = Math.round(rowHeights.get(r) * height);
			int left = 0;
			for (int c = 0; c < cols; c++) {
				int w = Math.round(colWidths.get(c) * width);
				// Stops at the first cell with no button, so the last row may be only partly
				// filled.
				if (k >= numberOfButtons) return;
				layoutButton(buttons.get(k), left, top, w, h);
				left += w;
				k++;
			}
			top += h;
		}
	}
	

	/**
	 * index must lie within the column list. A factor above 1 widens the column and narrows the
	 * rest, and the row version below works the same way.
	 */
	public void resizeColumn(int index, float factor) {
		resizeFragments(colWidths, index, factor);
	}
	
	
	public void resizeRow(int index, float factor) {
		resizeFragments(rowHeights, index, factor);
	}
	
	
	/**
	 * Returns false and builds the default grid when no button or column count is stored. Missing
	 * width or height entries read as 0.
	 */
	public boolean restore() {
		// Call it once per instance: the fraction and button lists are appended to, not cleared.
		SharedPreferences prefs = getPreferences();
		
		numberOfButtons = prefs.getInt(NUMBER_OF_BUTTONS, 0);
		cols            = prefs.getInt(COLS, 0);
		if (numberOfButtons < 1 || cols < 1) {
			init();
			return false;
		}
		
		// Rounded up: 16 buttons with 3 columns give 6 rows, the last one holding one button.
		rows = Math.max(1, (numberOfButtons + cols - 1) / cols);
		
		for (int c = 0; c < cols; c++) {
			// A stored count must match the stored fractions. The buttons themselves always come
			// from the constructor's keys in their given order.
			colWidths.add(prefs.getFloat(COLUMN + c, 0f));
		}
		for (int r = 0; r < rows; r++) {
			rowHeights.add(prefs.getFloat(ROW + r, 0f));
		}
		for (int k : keys) {
			add(k);
		}
		return true;
	}

	
	/**
	 * The row count is not saved, because restore derives it from the button count and the column
	 * count.
	 */
	public void store() {
		
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(NUMBER_OF_BUTTONS, numberOfButtons);
		editor.putInt(COLS, cols);
		for (int k = numberOfButtons; k-- > 0; ) {
			editor.putInt(KEY + k, buttons.get(k).key);
		}
		for (int c = cols; c-- > 0; ) {
			editor.putFloat(COLUMN + c, colWidths.get(c));
		}
		for (int r = rows; r-- > 0; ) {
			editor.putFloat(ROW + r, rowHeights.get(r));
		}
		
		// commit writes synchronously on the calling thread and returns a success flag, which is
		// not checked here.
		editor.commit();
	}


    /**
     * Written to the same per-name, per-orientation file as the grid, in a separate commit.
     */
    public void storeBuildVersion(int buildVersion) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BUILD_NUMBER, buildVersion);
        editor.commit();
    }
}
