/*
 * Gives a TextClock a repeating multi-color gradient when the shared preference color_style starts
 * with "rainbow". Each constructor calls applyRainbowGradient once. That method reads the palette
 * number after the prefix, builds a LinearGradient from GlanceUtils.getColorPalette and sets it as
 * the paint's shader. Any other style leaves the paint untouched.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.util.GlanceUtils;

/**
 * Simple extension of the default TextClock to apply
 * static rainbow shader.
 */
public class RainbowTextClock extends TextClock {

    public RainbowTextClock(Context context) {
        super(context);
        applyRainbowGradient();
    }

    public RainbowTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRainbowGradient();
    }

    public RainbowTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        applyRainbowGradient();
    }

    /** Create rainbow shader to be applied to a view if specified. */
    private void applyRainbowGradient() {
        // Defaults to a plain color string, so with no stored value no gradient is applied.
        String color_style = GlanceApp.getSharedPrefWrapper(getContext())
                .getString("color_style", "#FFFFFF");

        if (color_style.startsWith("rainbow")) {
            int palette = 0;
            // The digits after the 7-character prefix pick the palette, e.g. "rainbow2" gives 2;
            // plain "rainbow" or a non-number keeps palette 0.
            try { palette = Integer.parseInt(color_style.substring(7)); }
            catch (Exception ignored) { }

            int[] colors = GlanceUtils.getColorPalette(palette);
            // One gradient cycle spans text size times color count, e.g. 40px text with 6 colors
            // gives a 240px period.
            int gradientPeriod = (int)(getTextSize() * colors.length);

            Shader shader = new LinearGradient(
                    0, 0,
                    getHeight(), gradientPeriod, colors,
                    null, Shader.TileMode.REPEAT);

            // Turns the gradient a quarter turn about the origin, then moves it right by one
            // period.
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            matrix.postTranslate(gradientPeriod, 0);
            shader.setLocalMatrix(matrix);

            getPaint().setShader(shader);
        }
    }
}
