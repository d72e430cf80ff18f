/*
 * Tilts a full-size layout toward the touch point: pitch turns the touch position into X and Y
 * rotations of up to MAX_PITCH degrees, applied at once together with FlipViewManager's back scale
 * and alpha. When the gesture ends, is cancelled or a second finger lands, restoreTilt levels the
 * view and hands it to FlipViewManager.stepIn. Child drawing goes through a filter with bitmap
 * filtering, anti-aliasing and dither so rotated content is drawn smoothed.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nineoldandroids.view.ViewPropertyAnimator;

import de.zentanor.android.mecaremote.R;

public class TiltingView extends RelativeLayout implements View.OnTouchListener {
    private static final float MAX_PITCH = 10.f;

    private static final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(-1, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public TiltingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TiltingView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setOnTouchListener(this);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pitch(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) pitch(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                restoreTilt();
                break;
        }
        return true;
    }

    protected void pitch(final float x, final float y) {
        final float w = getWidth();
        final float h = getHeight();
        final float cw = w * .5f;
        final float ch = h * .5f;

        // The touch is clamped to the view, then mapped linearly from the center: with h = 400, ch
        // = 200, so y = 0 gives 10, y = 200 gives 0 and y = 400 gives -10. pitchY is negated, so x
        // = 0 gives -10 and x = w gives 10.
        final float pitchX = MAX_PITCH / ch * (ch - Math.max(0, Math.min(y, h)));
        final float pitchY = -(MAX_PITCH / cw * (cw - Math.max(0, Math.min(x, w))));

        ViewPropertyAnimator.animate(this).
                rotationX(pitchX).rotationY(pitchY).
                scaleX(FlipViewManager.BACK_SCALE).scaleY(FlipViewManager.BACK_SCALE).
                alpha(FlipViewManager.BACK_ALPHA).
                setDuration(0).
                setStartDelay(0).
                start();

        invalidate();
    }

    protected void restoreTilt() {
        ViewPropertyAnimator.animate(this).rotationX(0).rotationY(0).setDuration(0).setStartDelay(0).start();
        // Only the rotation is reset here; scale and alpha are left to FlipViewManager.stepIn.
        FlipViewManager.stepIn(this);
    }

}
