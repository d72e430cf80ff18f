/*
 * Draws animated rings under touches on top of the tilting view. Pointer positions are kept by
 * pointer id; the first finger down centers the rings and starts a Handler loop that invalidates
 * every DELAY ms, and onDraw then draws all rings for each tracked pointer, growing their radii by
 * the elapsed frames and easing their centers toward the pointer. Up or cancel clears the pointers
 * and stops the loop; the superclass tilt handling runs first on every event.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class TouchFeedbackView extends TiltingView {
    private static final int DELAY = 32;
    /**
     * Holds no alpha byte; TouchRing.draw ORs in an alpha that falls as the radius grows.
     */
    private static final int COLOR = 0x777777;
    private static final int RINGS = 10;
    private static final float SPEED = 1.f;

    /**
     * Keyed by pointer id, so pointerMove and pointerUp find a finger's point whatever its index
     * in the event.
     */
    protected final SparseArray<PointF> pointers = new SparseArray<PointF>();
    protected float maxRadius;
    /**
     * Time of the previous draw; onDraw turns the gap into frames of ring growth.
     */
    protected long lastTime = 0;
    protected boolean touching = false;

    private final Handler handler = new Handler();
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };

    private final TouchRing[] touchRings = new TouchRing[RINGS];
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchFeedbackView(Context context) {
        super(context);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;

        lastTime = System.currentTimeMillis();
        maxRadius = 80.0f * density;

        // Spreads the starting radii evenly in reverse: with density 2, maxRadius is 160 and rstep
        // 16, so ring 9 starts at 0, ring 8 at 16 and ring 0 at 144.
        final float rstep = maxRadius / touchRings.length;
        float rad = 0.f;
        for (int i = touchRings.length; i-- > 0; ) {
            touchRings[i] = new TouchRing(rad);
            rad += rstep;
        }

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density);

        setWillNotDraw(false);
    }

    /**
     * Removing the pending callback first keeps at most one frame queued; the loop keeps
     * re-posting itself until stopRunnable.
     */
    private void nextFrame() {
        stopRunnable();
        invalidate();
        handler.postDelayed(runnable, DELAY);
    }

    private void startTouching() {
        // Runs only when exactly one pointer is tracked, which is the case right after
        // ACTION_DOWN.
        if (pointers.size() != 1) return;

        final PointF pointer = pointers.valueAt(0);
        for (int i = touchRings.length; i-- > 0; ) touchRings[i].setCenter(pointer.x, pointer.y);

        touching = true;
        nextFrame();
    }

    private void stopRunnable() {
        handler.removeCallbacks(runnable);
    }

    private void stopTouching() {
        touching = false;
        stopRunnable();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (lastTime == 0) return;

        final long t = System.currentTimeMillis();
        canvas.drawColor(Color.TRANSPARENT);

        if (touching) {
            // Frames elapsed since the last draw: a 64 ms gap gives d = 2, so each ring grows by 2
            // pixels at SPEED 1.
            final double d = (t - lastTime) / (double) DELAY;
            // The same ring objects are drawn for each pointer, so with two fingers every ring
            // grows twice per frame and is pulled toward both points.
            for (int i = pointers.size(); i-- > 0; ) {
                final PointF pos = pointers.valueAt(i);
                for (int j = touchRings.length; j-- > 0; ) {
                    touchRings[j].draw(canvas, d, pos.x, pos.y);
                }
            }
        }

        lastTime = t;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Called first so the tilt follows the same events.
        super.onTouch(v, event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerDown(event);
                startTouching();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                pointerMove(event);
                break;
            // Only the end of the whole gesture stops the frames and drops all points, also those
            // of fingers still down at a cancel. A lifted secondary finger just drops its point.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pointerUp(event);
                stopFeedback();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event);
                break;
        }
        return true;
    }

    protected void pointerDown(final MotionEvent event) {
        final int actionIndex = event.getActionIndex();
        PointF pointer = new PointF();
        pointer.x = event.getX(actionIndex);
        pointer.y = event.getY(actionIndex);
        pointers.put(event.getPointerId(actionIndex), pointer);
    }

    protected void pointerMove(final MotionEvent event) {
        final int n = event.getPointerCount();
        for (int i = 0; i < n; ++i) {
            final int id = event.getPointerId(i);
            // Points of pointers that were never recorded are skipped.
            final PointF pointer = pointers.get(id);
            if (pointer != null) {
                pointer.x = event.getX(i);
                pointer.y = event.getY(i);
            }
        }
    }

    protected void pointerUp(final MotionEvent event) {
        final int id = event.getPointerId(event.getActionIndex());
        pointers.remove(id);
    }

    protected void stopFeedback() {
        pointers.clear();
        stopTouching();
    }

    private class TouchRing {
        public float x = 0;
        public float y = 0;
        public float radius;

        public void draw(final Canvas canvas, final double d, final float cx, final float cy) {
            // Alpha falls linearly with radius and is shifted into the top byte: radius 0 gives
            // 255, half of maxRadius gives 127.
            ringPaint.setColor(((int) (255.f / maxRadius * (maxRadius - radius)) << 24) | COLOR);
            canvas.drawCircle(x, y, radius, ringPaint);

            if (x != cx || y != cy) {
                // Small rings move almost all the way to the pointer each frame while large ones
                // lag; radius 0 gives a = 1 and a full jump.
                final float a = 1.0f / maxRadius * (maxRadius - radius);
                x += (cx - x) * a;
                y += (cy - y) * a;
            }

            // Past maxRadius the radius wraps by modulo and the ring restarts at the pointer: with
            // maxRadius 160, 161.5 becomes 1.5.
            if ((radius += d * SPEED) > maxRadius) {
                radius %= maxRadius;
                x = cx;
                y = cy;
            }
        }

        public TouchRing(float r) {
            radius = r;
        }

        public void setCenter(float cx, float cy) {
            x = cx;
            y = cy;
        }
    }
}
