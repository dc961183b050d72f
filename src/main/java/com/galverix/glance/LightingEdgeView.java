/*
 * Animates a colored glow along the screen edges by sliding a repeating linear gradient across the
 * base class's border mask. The update listener takes each animated value as a gradient offset and
 * rebuilds the shader. It sets the view's alpha from elapsed play time and redraws, hiding the
 * view once the alpha reaches zero.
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

public class LightingEdgeView extends EdgeView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    public LightingEdgeView(Context context, EdgeViewBuilder style) {
        super(context,style);
    }

    // fully opaque until 90% of the duration, then fades out linearly
    private float computeAlpha(long currPlayTime, long totalDuration){

        if(currPlayTime >= totalDuration)
            return 0.00f;

        // Long arithmetic truncates to a whole percentage, so alpha drops in steps of 0.1.
        int alpha = (int)(100*currPlayTime/totalDuration);

        if(alpha<90)
            return 1.00f;

        alpha-=90;

        return 1.00f - (float)alpha/10;

    }

    @Override
    protected void setupAnimator(){
    	
    	// The animated value runs from the style's start offset to its speed value and feeds
    	// setupShader as the offset.
    	animator =  ValueAnimator.ofFloat(style.getStartOffset(), style.getSpeed());
        animator.setDuration(style.getDuration());
        animator.setRepeatCount(style.getPhase());
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(this);
    }

    @Override
    protected void setupShader(float width, float height, float percent) {

        // Moves both gradient endpoints by the same fraction of the view size; with REPEAT tiling,
        // offset 0.5 on 1080x1920 runs from (540,960) to (1620,2880), which shifts the colors
        // diagonally.
        float xPercent = width * percent;
        float yPercent = height * percent;

        Shader shader = new LinearGradient(xPercent, yPercent, xPercent + width, yPercent + height,
                style.getColors(), style.getPositions(),Shader.TileMode.REPEAT);

        paint.setShader(shader);
    }

    @Override
    protected void drawEdge(Canvas canvas, Paint tmpPaint) {
        if(bitmap != null) {
        	// The bitmap is ALPHA_8, so Android fills its opaque border with the paint's gradient
        	// rather than with bitmap colors.
        	canvas.drawBitmap(bitmap, 0, 0, tmpPaint);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    	setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    
		if (bitmap == null)
            return;

        if (this.getAlpha() > 0.0f) {
            Object value = this.animator.getAnimatedValue();
            if (value == null) {
                return;
            }
            // Identical consecutive values are skipped to avoid rebuilding the shader and
            // redrawing for no change.
            float percent = (Float)value;

            if (lastValue == percent) {
                return;
            }
            lastValue = percent;

            // Goes through the overridden setAlpha, which already hides the view at zero; the else
            // branch below covers the same case.
            setAlpha(computeAlpha(animation.getCurrentPlayTime(), animation.getDuration()));

            if (this.getAlpha() > 0.0f) {
                setupShader(width, height, percent);
                invalidate(0,0, width, height);
            } else {
                hide();
            }
        }
		
    }

    @Override
    public void setAlpha(float alpha){
        super.setAlpha(alpha);
        // Only hides when an animator exists, so a zero alpha set before setup or after detaching
        // does not call hide.
        if(alpha == 0.0f && animator!=null){
            hide();
        }
    }
}
