/*
 * TextView that draws its text layout itself, without font padding and shifted up by half the
 * space below the baseline, so the glyphs sit closer to the top.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithoutPaddings extends TextView {

    public TextViewWithoutPaddings(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewWithoutPaddings(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        setIncludeFontPadding(false);
        setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Super is not called, so only the layout text is drawn; color and drawable state are
        // copied to the paint first for that reason.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();

        // E.g. height 100 and baseline 80 give -10, moving the text up 10 pixels.
        int position = -(getHeight() - getBaseline()) / 2;
        canvas.translate(0, position);
        if (getLayout() != null)
            getLayout().draw(canvas);

        canvas.restore();
    }
}
