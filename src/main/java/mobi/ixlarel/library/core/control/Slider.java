/*
 * Slides a view in from one edge and back out with translate animations, with optional auto-hide.
 * The constructor hides the view and builds both animations from the direction. show makes the
 * view visible, starts the show animation and may schedule mRunnable on mHandler. hide cancels
 * that runnable, animates out and sets GONE when the animation ends. mHide records the state, so
 * repeated calls do not restart an animation.
 */
package mobi.ixlarel.library.core.control;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Slider {
	public enum SLIDE_DIRECTION {UP, DOWN, LEFT, RIGHT};
	SLIDE_DIRECTION mDirection = SLIDE_DIRECTION.DOWN;
	Animation mHideAnim;
	Animation mShowAnim;
	boolean mHide = true;
	Handler mHandler = new Handler();
	View mView;

	public View getView() {
		return mView;
	}

	public boolean isHide() {
		return mHide;
	}

	public Slider(Context context, View v, SLIDE_DIRECTION dir) {
		this(context, v, dir, 1000);
	}

	//time in ms
	public Slider(Context context, View v, SLIDE_DIRECTION dir, long time) {
		mView = v;
		mView.setVisibility(View.GONE);
		mDirection = dir;
		// Deltas are fractions of the view's own size; for UP, fromyDelta = 1 starts one
		// view-height below its place, and toyDelta = 1 exits the same way.
		float fromxDelta = 0, toxDelta = 0, fromyDelta = 0, toyDelta = 0;
		switch(mDirection) {
			case UP:
				fromxDelta = 0;
				toxDelta = 0;
				fromyDelta = 1;
				toyDelta = 1;
				break;
			case DOWN:
				fromxDelta = 0;
				toxDelta = 0;
				fromyDelta = -1;
				toyDelta = -1;
				break;
			case LEFT:
				fromxDelta = 1;
				toxDelta = 1;
				fromyDelta = 0;
				toyDelta = 0;
				break;
			case RIGHT:
				fromxDelta = -1;
				toxDelta = -1;
				fromyDelta = 0;
				toyDelta = 0;
				break;
		}
		mShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromxDelta, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromyDelta, Animation.RELATIVE_TO_SELF, 0);

		mShowAnim.setDuration(time);
		mHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toxDelta,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toyDelta);
		mHideAnim.setDuration(time);
	}

	public void show(){
		show(0);
	}

	//display, and hide automatically after time ms when time > 0
	public void show(long time) {
		// Drops any earlier auto-hide so only the latest time counts; show(3000) followed by
		// show(0) cancels the hide.
		mHandler.removeCallbacks(mRunnable);
		if (time > 0)
			mHandler.postDelayed(mRunnable, time);
		// When already shown, only the timer is reset and the animation does not replay.
		if (mHide) {
			mView.setVisibility(View.VISIBLE);
			mView.startAnimation(mShowAnim);
			mHide = false;
		}
	}

	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	//hide now
	public void hide() {
		mHandler.removeCallbacks(mRunnable);
		if (!mHide) {
			// GONE is set at the end, because otherwise the view reappears in place once the
			// animation finishes.
			mHideAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mView.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mView.startAnimation(mHideAnim);
		}
		mHide = true;
	}
}
