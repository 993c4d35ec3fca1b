/*
 * Static helpers that drive a view's alpha or scale with ObjectAnimator and adjust its visibility
 * to match. Fade-ins make the view visible before they animate. Fade-outs hide it in an end
 * listener, and animate=false sets the duration to zero so the end state is reached at once.
 * MyAnimatorListener gives empty callbacks, so each helper overrides only onAnimationEnd.
 */
package com.melvera.utility.util;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AnimationHelper {
	
	/**
	 * Chooses how popIn starts: DONT_ANIMATE jumps to full scale, RE_ANIMATE first sets scale to 0
	 * so the view grows from nothing, and NORMAL animates from the current scale.
	 */
	public enum Type {
		DONT_ANIMATE,
		RE_ANIMATE,
		NORMAL
	}
	
	public static void fadeIn(final View view, boolean animate) {
		AnimationHelper.fadeIn(view, 1.0f, animate);
	}
	
	public static void fadeIn(final View view, final float alpha, boolean animate) {
		view.setVisibility(View.VISIBLE);
		// With a single value, ObjectAnimator animates from the view's current alpha to that
		// target, so fading in from alpha 0.4 runs only from 0.4 up to 1.0.
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", alpha);
		if (!animate) {
			oa.setDuration(0);
		}
		oa.start();
	}
	
	/**
	 * GONE is set only at the end, so the view keeps its layout space while it fades. A zero
	 * duration still ends through the listener.
	 */
	public static void fadeOutGone(final View view, boolean animate) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
		oa.addListener(new MyAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}
		});
		if (!animate) {
			oa.setDuration(0);
		}
		oa.start();
	}
	
	public static void fadeOutInvisible(final View view, boolean animate) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
		oa.addListener(new MyAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
			}
		});
		if (!animate) {
			oa.setDuration(0);
		}
		oa.start();
	}
	
	/**
	 * Both scales go to 1.0 together under a BounceInterpolator. NORMAL matches no case and uses
	 * the default duration.
	 */
	public static void popIn(final View view, final Type type) {
		AnimatorSet as = new AnimatorSet();
		List<Animator> oas = new ArrayList<Animator>();
		oas.add(ObjectAnimator.ofFloat(view, "scaleX", 1.0f));
		oas.add(ObjectAnimator.ofFloat(view, "scaleY", 1.0f));
		as.setInterpolator(new BounceInterpolator());
		as.playTogether(oas);
		switch (type) {
		case DONT_ANIMATE:
			as.setDuration(0);
			break;
		case RE_ANIMATE:
			view.setScaleX(0.0f);
			view.setScaleY(0.0f);
			break;
		}
		as.start();
	}
	
	/**
	 * runInBetween runs while the view is fully transparent, before it fades back to alpha 1. It
	 * must not be null.
	 */
	public static void fadeOutIn(final View view, final Runnable runInBetween) {
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
		oa1.addListener(new MyAnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				runInBetween.run();
				ObjectAnimator oa2 = ObjectAnimator.ofFloat(view, "alpha", 1.0f);
				oa2.start();
			}
			
		});
		oa1.start();
	}
	
	/**
	 * Empty implementations of all four callbacks, so anonymous subclasses override only what they
	 * need.
	 */
	private static class MyAnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationCancel(Animator animator) {}
		
		@Override
		public void onAnimationEnd(Animator animator) {}
		
		@Override
		public void onAnimationRepeat(Animator animator) {}
		
		@Override
		public void onAnimationStart(Animator animator) {}
	}
}
