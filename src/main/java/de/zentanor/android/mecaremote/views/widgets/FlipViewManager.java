/*
 * Switches the one visible child of a RelativeLayout to a view built on demand by an OnViewCreator
 * for an int id. setLayout and setOnViewCreator must both be called before flipping, because the
 * new view is added to the layout hidden before any transition. The first view simply appears and
 * steps in. When animations are turned off in Preferences, the old view is removed at once.
 * Otherwise the old view shrinks, rotates out to -90° and is removed, while the new view, turned
 * edge-on and shrunk in advance, rotates to 0° and then grows back to full size.
 */
package de.zentanor.android.mecaremote.views.widgets;

import android.view.View;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.utils.ViewHelper;

public class FlipViewManager {

    /**
     * An alpha of 1 means the step-back only shrinks the view and never fades it.
     */
    public static final float BACK_ALPHA = 1.0f;
    public static final float BACK_SCALE = 0.98f;

    public static final int FLIP_DURATION = 300;
    public static final int STEP_DURATION = 200;
	
	private View currentView;
	private int currentViewId;
	private OnViewCreator onViewCreator;
	private RelativeLayout layout;

    /**
     * Animates from the view's current scale and alpha, so it works whatever state the view is in.
     */
    public static void stepBack(View view) {

        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", BACK_SCALE);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", BACK_SCALE);
        ObjectAnimator animA = ObjectAnimator.ofFloat(view, "alpha", BACK_ALPHA);
        animX.setDuration(STEP_DURATION);
        animY.setDuration(STEP_DURATION);
        animA.setDuration(STEP_DURATION);
        AnimatorSet back = new AnimatorSet();
        back.playTogether(animX, animY, animA);
        back.start();
    }

    public static void stepIn(View view) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", 1);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", 1);
        ObjectAnimator animA = ObjectAnimator.ofFloat(view, "alpha", 1);
        animX.setDuration(STEP_DURATION);
        animY.setDuration(STEP_DURATION);
        animA.setDuration(STEP_DURATION);
        AnimatorSet front = new AnimatorSet();
        front.playTogether(animX, animY, animA);
        front.start();
    }
	/**
	 * Flips around the X axis.
	 */
	public void flipToView(int id) {
		flipToView(id, false);
	}
	
	
	public View getCurrentView() {
		return currentView;
	}
	
	
	public int getCurrentViewId() {
		return currentViewId;
	}
	
	
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	
	public void setOnViewCreator(OnViewCreator onViewCreator) {
		this.onViewCreator = onViewCreator;
	}
	

	/**
	 * Each call asks the creator for a new view, even for the current id. A null result changes
	 * nothing, including currentViewId.
	 */
	public void flipToView(int id, boolean flipY) {
		if (onViewCreator != null) {
			View view = onViewCreator.onCreateView(id);
			if (view != null) {
				currentViewId = id;
				ViewHelper.setViewVisible(view, false);
				layout.addView(view);
				flipToView(view, flipY);
			}
		}
	}
	
	
	private void flipToView(View targetView, boolean flipY) {
		
		if (targetView == currentView) return;

		if (currentView == null) {
			currentView = targetView;
			ViewHelper.setViewVisible(targetView, true);
            stepIn(currentView);
			return;
		}

		final View srcView = currentView;
		currentView = targetView;
		
		if (!Preferences.getShowAnimations(targetView.getContext())) {
			ViewHelper.setViewVisible(srcView, false);
			layout.removeView(srcView);
			ViewHelper.setViewVisible(currentView, true);
			return;
		}

        stepBack(srcView);
        ViewHelper.setViewVisible(targetView, false);
        // Zero duration snaps the target edge-on (90° on the flip axis) and shrunk, so it stays
        // unseen until flipDst rotates it in.
        ViewPropertyAnimator.animate(targetView)
                .rotationX(flipY ? 0f : 90f).rotationY(flipY ? 90f : 0f)
                .scaleX(BACK_SCALE).scaleY(BACK_SCALE).alpha(BACK_ALPHA)
                .setDuration(0).setStartDelay(0)
                .start();

		// Timing: flipSrc runs from 200 to 500 ms, after the step-back, and flipDst from 300 to
		// 600 ms, after which stepIn takes another 200 ms.
		ObjectAnimator flipSrc = ObjectAnimator.ofFloat(srcView, flipY ? "rotationY" : "rotationX" , -90f);
		ObjectAnimator flipDst = ObjectAnimator.ofFloat(targetView, flipY ? "rotationY" : "rotationX" , 0f);
		
		flipSrc.setStartDelay(STEP_DURATION);
		flipSrc.setDuration(FLIP_DURATION);
		flipSrc.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				// The animation's target is srcView, which is detached once it has rotated fully
				// out.
				View view = (View) ((ObjectAnimator)animation).getTarget();
				ViewHelper.setViewVisible(view, false);
				layout.removeView(view);
			}
		});
		
		flipDst.setStartDelay(FLIP_DURATION);
		flipDst.setDuration(FLIP_DURATION);
		flipDst.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
				View view = (View) ((ObjectAnimator)animation).getTarget();
				// Shown only when its rotation starts, so it stays hidden during the 300 ms delay.
				ViewHelper.setViewVisible(view, true);				
			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				View view = (View) ((ObjectAnimator)animation).getTarget();
                stepIn(view);
			}
			
		});

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(flipSrc, flipDst);
		animatorSet.start();
	}
	
	public interface OnViewCreator {
		View onCreateView(int id);
	}
}
