/*
 * Gives a TextView the same repeating rainbow gradient as the clock variant whenever the
 * color_style preference starts with "rainbow". Every constructor calls applyRainbowGradient once,
 * after the superclass setup. The gradient is built from GlanceUtils.getColorPalette and placed on
 * the text paint as a shader.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.util.GlanceUtils;

public class RainbowTextView extends TextView {

    public RainbowTextView(Context context) {
        super(context);
        applyRainbowGradient();
    }

    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRainbowGradient();
    }

    public RainbowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        applyRainbowGradient();
    }

    /** Create rainbow shader to be applied to a view if specified. */
    private void applyRainbowGradient() {
        String color_style = GlanceApp.getSharedPrefWrapper(getContext())
                .getString("color_style", "#FFFFFF");

        if (color_style.startsWith("rainbow")) {
            int palette = 0;
            // Parses the palette number after "rainbow", e.g. "rainbow3" gives 3; a missing or
            // non-numeric suffix leaves 0.
            try { palette = Integer.parseInt(color_style.substring(7)); }
            catch (Exception ignored) { }

            int[] colors = GlanceUtils.getColorPalette(palette);
            // Period equals text size times color count, e.g. 30px text and 5 colors give 150px
            // per cycle.
            int gradientPeriod = (int)(getTextSize() * colors.length);

            Shader shader = new LinearGradient(
                    0, 0,
                    getHeight(), gradientPeriod, colors,
                    null, Shader.TileMode.REPEAT);

            // Quarter-turn rotation, then a shift of one period to the right.
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            matrix.postTranslate(gradientPeriod, 0);
            shader.setLocalMatrix(matrix);

            getPaint().setShader(shader);
        }
    }
}
