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

/**
 * Grid of remote-control buttons. Column widths and row heights are fractions of the total size,
 * saved per layout name and screen orientation.
 */
public class ButtonLayout {

	private static final String COLUMN = "width";
	private static final String ROW = "height";
	private static final String COLS = "cols";
	private static final String KEY = "button_key";
	private static final String NUMBER_OF_BUTTONS = "numberOfButtons";
    private static final String BUILD_NUMBER = "buildNumber";

    private static final String PREFERENCE_BUTTONS = "de.zentanor.android.mecaremote.views.widget.ButtonLayout.PREFERENCE_BUTTONS.";

    /**
     * Every key passed to the constructor needs an entry in both maps; -1 is the entry that opens
     * more buttons.
     */
    private static final SparseIntArray keyToIcon = new SparseIntArray();
    private static final Map<Integer, Integer> descriptionMap = new HashMap<Integer, Integer>();

	static {
        keyToIcon.put(-1,R.drawable.ic_rc_buttons);

        keyToIcon.put(47,R.drawable.ic_rc_channel_minus); // channelminus
        keyToIcon.put(46,R.drawable.ic_rc_channel_plus); // channelplus
        keyToIcon.put(27,R.drawable.ic_rc_volume_up); // volumeup
        keyToIcon.put(28,R.drawable.ic_rc_volume_down); // volumedown

        keyToIcon.put(23,R.drawable.ic_cursor_up); // up
        keyToIcon.put(24,R.drawable.ic_cursor_down); // down
        keyToIcon.put(25,R.drawable.ic_cursor_left); // left
        keyToIcon.put(26,R.drawable.ic_cursor_right); // right

        keyToIcon.put(20,R.drawable.ic_rc_portal); // white
        keyToIcon.put(39,R.drawable.ic_rc_ok_new); // ok
        keyToIcon.put(48,R.drawable.ic_rc_home); // HOME
        keyToIcon.put(33,R.drawable.ic_rc_back); // RETURN
        keyToIcon.put(35,R.drawable.ic_rc_mute); // MUTE

        keyToIcon.put(41,R.drawable.ic_rc_rewind); // REWIND
        keyToIcon.put(42,R.drawable.ic_rc_forward); // FORWARD
        keyToIcon.put(44,R.drawable.ic_rc_stop); // STOP
        keyToIcon.put(43,R.drawable.ic_rc_play); // PLAY
        keyToIcon.put(66,R.drawable.ic_rc_pause); // PAUSE
        keyToIcon.put(45,R.drawable.ic_rc_record); // RECORD

        keyToIcon.put(2,R.drawable.ic_rc_1); // 1
        keyToIcon.put(3,R.drawable.ic_rc_2); // 2
        keyToIcon.put(4,R.drawable.ic_rc_3); // 3
        keyToIcon.put(5,R.drawable.ic_rc_4); // 4
        keyToIcon.put(6,R.drawable.ic_rc_5); // 5
        keyToIcon.put(7,R.drawable.ic_rc_6); // 6
        keyToIcon.put(8,R.drawable.ic_rc_7); // 7
        keyToIcon.put(9,R.drawable.ic_rc_8); // 8
        keyToIcon.put(10,R.drawable.ic_rc_9); // 9
        keyToIcon.put(1,R.drawable.ic_rc_0); // 0

        keyToIcon.put(22,R.drawable.ic_rc_red); // red
        keyToIcon.put(21,R.drawable.ic_rc_green); // green
        keyToIcon.put(19,R.drawable.ic_rc_yellow); // yellow
        keyToIcon.put(18,R.drawable.ic_rc_blue); // blue

        keyToIcon.put(40,R.drawable.ic_rc_exit); // EXIT
        keyToIcon.put(12,R.drawable.ic_rc_f1); // F1
        keyToIcon.put(13,R.drawable.ic_rc_f2); // F2
        keyToIcon.put(14,R.drawable.ic_rc_f3); // F3
        keyToIcon.put(36,R.drawable.ic_rc_text); // TEXT
        keyToIcon.put(37,R.drawable.ic_rc_epg); // EPG
        keyToIcon.put(11,R.drawable.ic_rc_off); // POWER
        keyToIcon.put(49,R.drawable.ic_rc_av); // AV
        keyToIcon.put(30,R.drawable.ic_rc_pip); // PIP
        keyToIcon.put(29,R.drawable.ic_rc_help); // HELP

        descriptionMap.put(-1,  R.string.button_name_moreButtons); // dummy to open more buttons

        descriptionMap.put(47,  R.string.button_name_channelPrev); // channelPrev
        descriptionMap.put(46,  R.string.button_name_channelNext); // channelNext
        descriptionMap.put(27,  R.string.button_name_volumeUp); // volumeUp
        descriptionMap.put(28,  R.string.button_name_volumeDown); // volumeDown

        descriptionMap.put(23,  R.string.button_name_mecarcUp); // mecarcUp
        descriptionMap.put(24,  R.string.button_name_mecarcDown); // mecarcDown
        descriptionMap.put(25,  R.string.button_name_mecarcLeft); // mecarcLeft
        descriptionMap.put(26,  R.string.button_name_mecarcRight); // mecarcRight

        descriptionMap.put(20,  R.string.button_name_White); // White
        descriptionMap.put(39,  R.string.button_name_OK); // OK
        descriptionMap.put(48,  R.string.button_name_Home); // Home
        descriptionMap.put(33,  R.string.button_name_Return); // Return
        descriptionMap.put(35,  R.string.button_name_Mute); // Mute

        descriptionMap.put(41,  R.string.button_name_Rewind); // Rewind
        descriptionMap.put(42,  R.string.button_name_Wind); // Wind
        descriptionMap.put(44,  R.string.button_name_Stop); // Stop
        descriptionMap.put(43,  R.string.button_name_Play); // Play
        descriptionMap.put(66,  R.string.button_name_PurePause);// PurePause
        descriptionMap.put(45,  R.string.button_name_Record); // Record

        descriptionMap.put(2,  R.string.button_name_Key1); // Key1
        descriptionMap.put(3,  R.string.button_name_Key2); // Key2
        descriptionMap.put(4,  R.string.button_name_Key3); // Key3
        descriptionMap.put(5,  R.string.button_name_Key4); // Key4
        descriptionMap.put(6,  R.string.button_name_Key5); // Key5
        descriptionMap.put(7,  R.string.button_name_Key6); // Key6
        descriptionMap.put(8,  R.string.button_name_Key7); // Key7
        descriptionMap.put(9,  R.string.button_name_Key8); // Key8
        descriptionMap.put(10,  R.string.button_name_Key9); // Key9
        descriptionMap.put(1,  R.string.button_name_Key0); // Key0

        descriptionMap.put(22,  R.string.button_name_red); // red
        descriptionMap.put(21,  R.string.button_name_green); // green
        descriptionMap.put(19,  R.string.button_name_yellow); // yellow
        descriptionMap.put(18,  R.string.button_name_blue); // blue

        descriptionMap.put(40,  R.string.button_name_Exit); // Exit
        descriptionMap.put(12,  R.string.button_name_F1); // F1
        descriptionMap.put(13,  R.string.button_name_F2); // F2
        descriptionMap.put(14,  R.string.button_name_F3); // F3
        descriptionMap.put(36,  R.string.button_name_VideoText); // VideoText
        descriptionMap.put(37,  R.string.button_name_EPG); // EPG
        descriptionMap.put(11,  R.string.button_name_OffOn); // OffOn
        descriptionMap.put(49,  R.string.button_name_Source); // Source
        descriptionMap.put(30,  R.string.button_name_PIP); // PIP
        descriptionMap.put(29,  R.string.button_name_Help); // Help
    }
	
	/**
	 * Inner class, so it can only be built through a ButtonLayout, whose context it uses. src is
	 * the whole bitmap, dst the centred drawing area, hit the whole cell used for touches.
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
	 * 8 dp; the constructor converts it to pixels.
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
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), keyToIcon.get(key), options);
	}
	
	private String getDescriptionForKey(int key) {
		// A key missing from descriptionMap gives null here, and unboxing it throws
		// NullPointerException.
		return context.getString(descriptionMap.get(key));
	}
	
	private SharedPreferences getPreferences() {
		// The orientation is part of the file name, so portrait and landscape keep separate sizes.
		String preferenceKey   = PREFERENCE_BUTTONS + name + "." + context.getResources().getConfiguration().orientation;
		SharedPreferences prefs = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Both init and restore append to the lists, so call only one of them, once per instance.
	 */
	private void init() {
        for (int key : keys) {
            add(key);
        }
		
		// rows = round(sqrt(n)); cols then grows until every button fits. 10 buttons: round(3.16)
		// = 3, 3x3 = 9 < 10, so 4 columns by 3 rows. No keys gives a 0x0 grid.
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
	
	
	private void layoutButton(Button button, int left, int top, int width, int height) {

		int w = button.bitmap.getWidth();
		int h = button.bitmap.getHeight();
		
		button.src.set(0, 0, w, h);
		// Only bitmaps larger than the padded cell are scaled. A 200x100 bitmap in a 120x150 cell
		// with 16 px padding gets base 104, so it becomes 104x52.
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
		
		// Centres the bitmap in its cell; integer division can leave it one pixel off.
		int dstLeft = left + (width  - w) / 2;
		int dstTop  = top  + (height - h) / 2;
		
		button.dst.set(dstLeft, dstTop, dstLeft + w, dstTop + h);
		button.hit.set(left, top, left + width, top + height);
	}
	
	
	/**
	 * Scales one fraction, clamps it to 0.1..0.9 and spreads the difference evenly over the
	 * others, each kept at 0.1 or more. With three columns of 1/3 and factor 1.5, index 0 becomes
	 * 0.5 and the other two 0.25 each.
	 */
	private void resizeFragments(ArrayList<Float> fragments, int index, float factor) {
		
		float before = fragments.get(index);
		float now    = before * factor;
		
		if (now > 0.9f) now = 0.9f; else if (now < 0.1f) now = 0.1f;
		
		fragments.set(index, now);
		
		int others = fragments.size();
		// A single fragment is clamped too, so it covers at most 0.9 of the size.
		if (others < 2) return;
		
		float changeInOthers = (now - before) / (others - 1);
		float sum = now;
		for (int k = 0; k < others; k++) {
			if (k != index) {
				now = Math.max(0.1f, fragments.get(k) - changeInOthers);
				fragments.set(k, now);
				sum += now;
			}
		}
		
		// Clamping the others to 0.1 can push the sum above 1; only then are all fractions scaled
		// back to a sum of 1.
		if (sum > 1.0f) {
			factor = 1.0f / sum;
			for (int k = 0; k < others; k++) {
				fragments.set(k, fragments.get(k) * factor);
			}			
		}
	}
	

	/**
	 * The pattern repeats cyclically and is not normalised; an empty pattern throws
	 * ArithmeticException from k % 0 when fragments is not empty.
	 */
	public static void setFragments(ArrayList<Float> fragments, float[] pattern) {
		int n = fragments.size();
		for (int k = 0; k < n; k++) {
			fragments.set(k, pattern[k % pattern.length]);
		}
	}
	
	
	/**
	 * Hit rectangles are valid only after layout(); returns the first button containing the point,
	 * or null.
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
	 * Buttons fill the grid row by row, and cells left after the last button stay empty. Each size
	 * is rounded on its own, so 1000 px in three columns of 1/3 gives 333 each and leaves 1 px
	 * unused.
	 */
	public void layout(int width, int height) {
		
		int k = 0;
		
		int top = 0;
		for (int r = 0; r < rows; r++) {
			int h = Math.round(rowHeights.get(r) * height);
			int left = 0;
			for (int c = 0; c < cols; c++) {
				int w = Math.round(colWidths.get(c) * width);
				if (k >= numberOfButtons) return;
				layoutButton(buttons.get(k), left, top, w, h);
				left += w;
				k++;
			}
			top += h;
		}
	}
	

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
		
		// commit writes synchronously on the calling thread.
		editor.commit();
	}


    /**
     * Stored in the same per-name, per-orientation file as the layout.
     */
    public void storeBuildVersion(int buildVersion) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BUILD_NUMBER, buildVersion);
        editor.commit();
    }
}
