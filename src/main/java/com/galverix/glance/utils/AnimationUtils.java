/*
 * Hides a view with a 500 ms slide toward the right, left or top, moving it by its own width or
 * height. slideToBottom only hides the view, without animating. Each animated method sets the view
 * GONE right after starting the animation, and fillAfter keeps the translated position once the
 * animation ends.
 */
package com.galverix.glance.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	
	public static void slideToRight(View mContentView) {
		TranslateAnimation mySlide= new TranslateAnimation(0,mContentView.getWidth(),0,0);
		mySlide.setDuration(500);
		mySlide.setFillAfter(true);
		mContentView.startAnimation(mySlide);
		mContentView.setVisibility(View.GONE);
	}
	
	public static void slideToLeft(View mContentView) {
		TranslateAnimation mySlide= new TranslateAnimation(0,-mContentView.getWidth(),0,0);
		mySlide.setDuration(500);
		mySlide.setFillAfter(true);
		mContentView.startAnimation(mySlide);
		mContentView.setVisibility(View.GONE);
	}

	public static void slideToBottom(View mContentView) {
		mContentView.setVisibility(View.GONE);
	}
	
	public static void slideToTop(View mContentView) {
		TranslateAnimation mySlide= new TranslateAnimation(0,0,0,-mContentView.getHeight());
		mySlide.setDuration(500);
		mySlide.setFillAfter(true);
		mContentView.startAnimation(mySlide);
		mContentView.setVisibility(View.GONE);
	}

}
