/*
 * setupAnimator steps an integer from 0 to duration/500 over the style's duration. Each new step
 * sets the view's alpha to 1 on even steps and 0 on odd ones. setupShader paints the edge mask
 * with a fixed diagonal gradient, and the view is hidden when the animation ends or is cancelled.
 */
package com.galverix.glance;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The edge mask tinted by a fixed gradient of the style's colors, switched on and off every half
 * second over the style's duration, then hidden.
 */
public class BlinkEdgeView extends EdgeView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    public BlinkEdgeView(Context context, EdgeViewBuilder style) {
        super(context, style);
    }

    @Override
    protected void setupAnimator() {
        // One step per half second: even steps show the edge, odd steps hide it. For example, a
        // duration of 7000 gives 14 steps, so 7 blinks.
        int steps = Math.max(2, style.getDuration() / 500);
        // The range includes steps, which is even or odd, so the last frame can leave the edge
        // shown or hidden before GONE.
        animator = ValueAnimator.ofInt(0, steps);
        animator.setDuration(style.getDuration());
        // Linear timing keeps every step the same length.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.addListener(this);
    }

    @Override
    protected void setupShader(float width, float height, float percent) {
        // The gradient spans the diagonal and does not move, so percent is not used.
        Shader shader = new LinearGradient(0, 0, width, height,
                style.getColors(), style.getPositions(), Shader.TileMode.CLAMP);

        paint.setShader(shader);
    }

    @Override
    protected void drawEdge(Canvas canvas, Paint tmpPaint) {
        // Nothing is drawn until the base view has built its mask bitmap.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, tmpPaint);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // End and cancel both hide the view, so it never stays up after the blinking.
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Object value = animation.getAnimatedValue();
        if (value == null) {
            return;
        }
        int step = (Integer) value;
        // Many frames fall within one step. Only a change of step touches alpha and redraws.
        if (lastValue == step) {
            return;
        }
        lastValue = step;
        setAlpha(step % 2 == 0 ? 1.0f : 0.0f);
        invalidate();
    }
}
