/*
 * Drawable that passes drawing and alpha changes on to an inner drawable held in delegate, and
 * does nothing while that field is null.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable which forwards drawing and alpha to an optional inner drawable.
 */
public class DelegateDrawable extends Drawable {

    /**
     * Target of draw and setAlpha; both check it for null before forwarding.
     */
    private Drawable delegate;

    public DelegateDrawable(String name) {

    }

    public void reset() {

    }

    public void attachContext(Context context) {

    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate != null)
            delegate.draw(canvas);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        throw new RuntimeException();
    }

    /**
     * Reports translucent whatever the delegate is, so whatever lies beneath it is still drawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        if (delegate != null)
            delegate.setAlpha(i);
    }
}
