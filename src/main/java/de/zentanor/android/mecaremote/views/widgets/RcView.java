/*
 * Draws a touch remote control made of two button grids, a swipe pad and a panel of extra keys,
 * and turns touches on it into key codes sent through RemoteControlService. On the pad a
 * one-finger drag sends direction keys, a tap presses the touched button, and holding repeats it.
 * A two-finger pinch resizes the middle column and row and saves the layout off the UI thread.
 * Touching the MORE_BUTTONS key fades the extra panel in, and it fades out on release unless the
 * extra keys are set to stay. A nanosecond deadline blocks taps and swipes briefly after pinches
 * and panel switches.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;

import static de.zentanor.android.library.mecarc.MecaRemoteControl.*;

public class RcView extends TouchFeedbackView {

	public static final int MORE_BUTTONS = -1;

	/**
	 * Both times are in nanoseconds, compared with System.nanoTime: 300000000 ns is 0.3 s.
	 */
	private static final long BLOCK_TIME = 300000000;
	private static final String BUILD_NUMBER = "build_number";
	private static final long FADE_TIME = 300000000;
	/**
	 * Static, so whether the extra panel is showing is shared by every RcView instance.
	 */
	private static boolean moreVisible;
	private final Paint paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintEven = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintOdd = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Minimum drag distance in pixels before a swipe or resize counts; onLayout replaces it with a
	 * fifth of the shorter side, for example 216 for a 1080 by 1500 view.
	 */
	private float actionThreshold = 64.0f;
	private long blockUntil = 0;
	int currentBuildVersion;
	private Handler handler;
	private int height;
	private float fromX;
	private float fromY;
	private boolean moreFadeIn = false;
	private ButtonLayout layoutMore;
	private long moreFade = 0;
	private ButtonLayout layoutSwipe;
	private int[] location;
	private PointF resizeMark;
	private int resizeCol;
	private int resizeRow;
	private Runnable runnable;
	private int swipeKey;
	private float swipeThreshold = 6.0f;
	private ButtonLayout.Button touchedButton;
	private float toX;
	private float toY;
	private Vibrator vibrator;
	private int width;

	public RcView(Context context) {
		super(context);
		init(context);
	}

	private static PointF absoluteDifference(PointF p1, PointF p2) {
		return new PointF(Math.abs(p1.x - p2.x),
			Math.abs(p1.y - p2.y));
	}

	private void block(long ns) {
		blockUntil = System.nanoTime() + ns;
	}

	private void drawButtons(Canvas canvas, ButtonLayout buttonLayout) {
		Paint paint;
		int p = 0;
		int n = 0;
		int j;
		int cols;

		while (n < buttonLayout.getNumberOfButtons()) {
			ButtonLayout.Button b = buttonLayout.getButtons().get(n);

			// On the extra panel the button under the finger is highlighted, but only while no
			// swipe key is pending.
			if (buttonLayout == layoutMore
				&& swipeKey == 0 && b.hit.contains((int) toX, (int) toY)) {
				paint = paintSelected;
			} else {
				// & binds tighter than ^, so this is (n & 1) ^ p, and p flips after each full row
				// when the column count is even, giving a checkerboard. With 4 columns row 0 runs
				// odd, even, odd, even and row 1 starts with even. With an odd count such as 3,
				// index 3 already starts row 1 with even, so no flip is needed.
				paint = (n & 1 ^ p) == 0
					? paintOdd : paintEven;
			}

			j = ++n;
			cols = buttonLayout.getColumnCount();
			if (((j % cols) == 0) && ((cols & 1) == 0)) {
				p ^= 1;
			}

			canvas.drawRect(b.hit, paint);
			canvas.drawBitmap(b.bitmap, b.src, b.dst, paintBitmap);
		}
	}

	private void fade(boolean in) {
		moreFade = System.nanoTime() + FADE_TIME;
		moreFadeIn = in;
	}

	private void findButton(ButtonLayout buttonLayout) {
		touchedButton = buttonLayout.buttonAt((int) toX, (int) toY);
	}

	private void hapticFeedback() {
		if (Preferences.getHapticFeedback(getContext())) {
			// Vibrates for 30 ms, and only when haptic feedback is switched on in the preferences.
			vibrator.vibrate(30);
		}
	}

	private void hideMore() {
		if (!moreVisible) {
			return;
		}
		// Returning early when the panel is already hidden keeps a second call from restarting the
		// fade.
		fade(false);
		moreVisible = false;
	}

	private void init(Context context) {
		Resources resources = getResources();
		float density = resources.getDisplayMetrics().density;

		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				// Long-press repeat: once started after 500 ms, it presses the held button every
				// 200 ms until touchedButton is cleared or the callbacks are removed. These
				// presses do not check isBlocked.
				if (touchedButton == null) {
					return;
				}
				touchedButton.press();
				handler.postDelayed(this, 200);
			}
		};

		// The 6.0 default is in dp and becomes pixels here; at density 3 it is 18 px.
		swipeThreshold *= density;

		paintEven.setStyle(Paint.Style.FILL);
		paintEven.setColor(ContextCompat.getColor(context, R.color.even));
		paintOdd.setStyle(Paint.Style.FILL);
		paintOdd.setColor(ContextCompat.getColor(context, R.color.odd));
		paintSelected.setStyle(Paint.Style.FILL);
		paintSelected.setColor(ContextCompat.getColor(context, R.color.gray_dark));

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		initSwipeLayout(context);
		initMoreLayout(context);
	}

	private void initMoreLayout(Context context) {
		/* Remote key codes of the extra keys */
		layoutMore = new ButtonLayout(context, "more",
			new int[]{
				MECARC_REWIND, MECARC_PLAY, MECARC_WIND, MECARC_RECORD, MECARC_PURE_PAUSE, MECARC_STOP,
				MECARC_RED, MECARC_F1, MECARC_PIP, MECARC_KEY1, MECARC_KEY2, MECARC_KEY3,
				MECARC_GREEN, MECARC_F2, MECARC_VIDEO_TEXT, MECARC_KEY4, MECARC_KEY5, MECARC_KEY6,
				MECARC_YELLOW, MECARC_F3, MECARC_EPG, MECARC_KEY7, MECARC_KEY8, MECARC_KEY9,
				MECARC_BLUE, MECARC_WHITE, MECARC_SOURCE, MECARC_OFF_ON, MECARC_KEY0,
				RcView.MORE_BUTTONS
			});

		// The restore result is ignored here, unlike for the swipe layout, which has defaults to
		// fall back on.
		layoutMore.restore();
	}

	private void initSwipeLayout(Context context) {
		/* Remote key codes of the swipe pad keys */
		layoutSwipe = new ButtonLayout(context, "swipe",
			new int[]{
				MECARC_EXIT, MECARC_VOLUME_UP, MECARC_UP, MECARC_CHANNEL_NEXT,
				MECARC_EPG, MECARC_LEFT, MECARC_OK, MECARC_RIGHT,
				MECARC_VIDEO_TEXT, MECARC_VOLUME_DOWN, MECARC_DOWN, MECARC_CHANNEL_PREVIOUS,
				MECARC_RETURN, MECARC_MUTE, MECARC_HOME,
				RcView.MORE_BUTTONS
			});

		if (!layoutSwipe.restore()) {
			// Defaults are used only when no saved layout could be restored; the four fractions
			// add up to 1.0 across the columns and across the rows.
			float[] fragments = {0.2f, 0.3f, 0.2f, 0.3f};
			ButtonLayout.setFragments(layoutSwipe.getColWidths(), fragments);
			ButtonLayout.setFragments(layoutSwipe.getRowHeights(), fragments);
		}
	}

	private boolean isBlocked() {
		return blockUntil > System.nanoTime();
	}

	@Override
	public void onDraw(Canvas canvas) {
		/* Fading in/out? */
		long now = System.nanoTime();
		if (moreFade > now) {
			drawButtons(canvas, layoutSwipe);
			// The alpha scales the remaining fade time: 300000000 ns left gives 255, and 0 ns left
			// gives 0. Fading in inverts this, so the panel goes from clear to opaque over 0.3 s.
			int alpha = Math.round((moreFade - now) * 0.00000085f);
			if (moreFadeIn) {
				alpha = 255 - alpha;
			}
			paintOdd.setAlpha(alpha);
			paintEven.setAlpha(alpha);
			paintSelected.setAlpha(alpha);
			paintBitmap.setAlpha(alpha);
			// The swipe pad is drawn opaque underneath, and only the extra panel is faded over it.
			drawButtons(canvas, layoutMore);
			// Alpha is reset to 255 so that draws after the fade are fully opaque.
			paintOdd.setAlpha(255);
			paintEven.setAlpha(255);
			paintSelected.setAlpha(255);
			paintBitmap.setAlpha(255);
			// Invalidating while the fade runs makes onDraw run again until the deadline passes.
			invalidate();
		} else {
			drawButtons(canvas, moreVisible ? layoutMore : layoutSwipe);
		}

		// The superclass draws after the buttons, so whatever it draws lies on top of them.
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// This value is saved with the layout by storeResize.
		currentBuildVersion = 98;

		width = right - left;
		height = bottom - top;

		layoutSwipe.layout(width, height);
		layoutMore.layout(width, height);

		// Both grids are laid out again on every layout pass, and the action threshold follows the
		// view's size.
		actionThreshold = Math.min(width, height) * 0.2f;

		// Taken again on every layout, as the view may have moved. It is the parent's screen
		// position, and raw touch coordinates are offset by it. Without a parent it is kept (0,0
		// at first).
		if (location == null) {
			location = new int[2];
		}
		View parent = (View) getParent();
		if (parent != null) {
			parent.getLocationOnScreen(location);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent motion) {
		Context context = getContext();

		int action = motion.getActionMasked();
		int pointers;

		if (!moreVisible
			&& Preferences.getShowAnimations(context)) {
			super.onTouch(v, motion);
		} else if (!moreVisible) {
			// Without animations only the pointer map is kept, which the pinch reads.
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				pointerDown(motion);
			} else if (action == MotionEvent.ACTION_MOVE) {
				pointerMove(motion);
			} else {
				pointerUp(motion);
			}
		}

		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE) {
			// Raw screen coordinates minus the parent's screen position give the touch point in
			// the coordinates used for hit testing.
			toX = motion.getRawX() - location[0];
			toY = motion.getRawY() - location[1];
		}

		pointers = motion.getPointerCount();

		switch (action) {
			case MotionEvent.ACTION_CANCEL:
				if (!Preferences.getRcExtraKeysPermanent(context)) {
					hideMore();
				}

				// A cancelled gesture clears every pending state: the swipe origin, the resize,
				// the held button and the repeat.
				resetSwipe();
				stopResize();
				// Drops the points of all fingers, also without animations.
				stopFeedback();
				touchedButton = null;
				handler.removeCallbacks(runnable);
				break;

			case MotionEvent.ACTION_DOWN:
				// toX and toY already hold the down point, so resetting here starts the swipe
				// measurement at the touch-down point.
				resetSwipe();
				findButton(moreVisible ? layoutMore : layoutSwipe);
				if (!moreVisible) {
					// Touching the MORE_BUTTONS key on the pad opens the extra panel at once,
					// without waiting for the finger to lift.
					showMoreIfTouched();
				}
				handler.postDelayed(runnable, 500);
				break;

			case MotionEvent.ACTION_MOVE:
				if (pointers == 2) {
					resize();
				} else if (pointers == 1 && !moreVisible) {
					// When the panel is visible, moving the finger cancels the held button and its
					// repeat, and the button to press is found again on lift.
					swipe();
				} else if (pointers == 1 && moreVisible) {
					touchedButton = null;
					handler.removeCallbacks(runnable);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Two pointers at a pointer-up means one finger of the pinch is leaving. The
				// resize ends and is saved, and the block keeps the remaining finger from swiping
				// right away.
				if (pointers == 2) {
					stopResize();
					storeResize();
					block(BLOCK_TIME);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointers > 1) {
					resetSwipe();
					if (!moreVisible && pointers == 2) {
						startResize();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				if (pointers == 1) {
					if (moreVisible) {
						// On the extra panel the button under the lifting finger is pressed, so
						// sliding to another key before release selects that key.
						findButton(layoutMore);
					}
					if (touchedButton != null) {
						tap();
						/* Restore the content description and focusability of the tapped button */
						touchedButton.setContentDescription(touchedButton.description);
						touchedButton.setFocusable(true);
					}
				}

				if (!Preferences.getRcExtraKeysPermanent(context)) {
					hideMore();
				}

				resetSwipe();
				touchedButton = null;
				handler.removeCallbacks(runnable);
				break;
		}

		invalidate();
		return true;
	}

	private void resetSwipe() {
		fromX = toX;
		fromY = toY;
		swipeKey = 0;
	}

	private void resize() {
		// A resize runs only between startResize and stopResize, with exactly two fingers down.
		if (pointers.size() == 2 && resizeMark != null
			&& resizeCol >= 0 && resizeRow >= 0) {

			// When the fingers started closer than the threshold on both axes, the ratio is too
			// unstable to use.
			if (resizeMark.x < actionThreshold
				&& resizeMark.y < actionThreshold) {
				return;
			}

			PointF p = absoluteDifference(pointers.valueAt(0), pointers.valueAt(1));

			if (resizeMark.x > actionThreshold) {
				// The scale factor is the new finger distance over the previous one: a mark of 200
				// px that grows to 240 px scales the middle column by 1.2.
				layoutSwipe.resizeColumn(resizeCol, p.x / resizeMark.x);
			}
			if (resizeMark.y > actionThreshold) {
				layoutSwipe.resizeRow(resizeRow, p.y / resizeMark.y);
			}

			layoutSwipe.layout(width, height);

			// The mark is moved to the current distance, so each move applies only its own step of
			// scaling.
			resizeMark = p;

			block(BLOCK_TIME);
		}
	}

	private void showMoreIfTouched() {
		if (touchedButton != null && touchedButton.key == MORE_BUTTONS) {
			fade(true);
			moreVisible = true;
			touchedButton = null;

			stopFeedback();
			restoreTilt();

			// Blocking for 0.66 s keeps the lift of the same touch from pressing a key on the
			// newly shown panel.
			block(660000000L);
		}
	}

	private void startResize() {
		if (pointers.size() < 2) {
			return;
		}

		touchedButton = null;
		handler.removeCallbacks(runnable);

		resizeMark = absoluteDifference(pointers.valueAt(0),
			pointers.valueAt(1));
		// The middle column and row are the ones resized; with 4 columns the index is 4 >> 1 = 2.
		resizeCol = (layoutSwipe.getColumnCount() >> 1);
		resizeRow = (layoutSwipe.getRowCount() >> 1);
	}

	private void stopResize() {
		resizeMark = null;
		resizeRow = -1;
		resizeCol = -1;
	}

	private void storeResize() {
		// The layout is written in the background with its build version, so the touch thread does
		// not wait for storage.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... args) {
				layoutSwipe.storeBuildVersion(currentBuildVersion);
				layoutSwipe.store();
				return null;
			}
		}.execute();
	}

	private void swipe() {
		float dx = fromX - toX;
		float dy = fromY - toY;
		float dr = (float) Math.sqrt(dx * dx + dy * dy);

		// Nothing is sent until the drag covers the action threshold or while a block is running;
		// a longer drag also cancels the pending tap and long-press.
		if (dr < actionThreshold) {
			return;
		} else if (isBlocked()) {
			return;
		} else if (dr > swipeThreshold) {
			touchedButton = null;
		}

		// The dominant axis chooses the key: horizontal drags send left or right, and vertical
		// drags send swipe up or down.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (swipeKey != MECARC_VOLUME_UP
				&& swipeKey != MECARC_VOLUME_DOWN) {
				swipeKey = (fromX > toX)
					? MECARC_LEFT
					: MECARC_RIGHT;
			}
		} else {
			if (swipeKey != MECARC_CHANNEL_PREVIOUS
				&& swipeKey != MECARC_CHANNEL_NEXT) {
				swipeKey = (fromY > toY)
					? MECARC_SWIPE_UP
					: MECARC_SWIPE_DOWN;
			}
		}

		hapticFeedback();
		RemoteControlService.sendKey(getContext(), swipeKey);
		// Resetting after each send measures the next swipe from here, so a 450 px drag with a 216
		// px threshold sends the key twice.
		resetSwipe();
	}

	private void tap() {
		if (touchedButton != null) {
			if (isBlocked()) {
				return;
			} else if (touchedButton.key == MORE_BUTTONS
				&& moreVisible) {
				hideMore();
				return;
			}

			hapticFeedback();
			touchedButton.press();
		}
	}
}
