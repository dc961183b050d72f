package com.galverix.glance.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class SlideOutHelper {
    /**
     * Animates translationY back to 0 over 200 ms, then hides the view; the listener then leaves
     * the view's animator, so later animate() calls do not hide it.
     */
    public static void slideOutAndHide(final View view) {
        view.animate()
                .translationY(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.animate().setListener(null);
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
