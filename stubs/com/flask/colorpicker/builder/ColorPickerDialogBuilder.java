// Stand-in for QuadFlask colorpicker's com.flask.colorpicker.builder.ColorPickerDialogBuilder.
// Instead of a colour wheel the dialog shows a plain palette of swatches (the initial colour first,
// then `density` hues, white and black); a tap on a swatch selects it and is reported to the
// OnColorSelectedListeners, and the positive button reports the selected colour.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final List<OnColorSelectedListener> colorSelectedListeners = new ArrayList<OnColorSelectedListener>();
    private final List<View> swatches = new ArrayList<View>();
    private int initialColor = Color.WHITE;
    private int density = 10;
    private boolean showAlpha = true;
    private int selectedColor;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    /** The palette has one look whatever the wheel type. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /** Without the alpha slider the palette colours are opaque. */
    public ColorPickerDialogBuilder showAlphaSlider(boolean showAlpha) {
        this.showAlpha = showAlpha;
        return this;
    }

    /** Number of hues in the palette. */
    public ColorPickerDialogBuilder density(int density) {
        this.density = Math.max(2, density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListeners.add(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textId, final ColorPickerClickListener onClickListener) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, selectedColor, new Integer[]{initialColor});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(textId, onClickListener);
        return this;
    }

    public AlertDialog build() {
        Context context = builder.getContext();
        selectedColor = initialColor;
        int alpha = showAlpha ? Color.alpha(initialColor) : 0xFF;

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(initialColor);
        // In the library, density sets how finely the wheel is divided. Here it only sets how many
        // evenly spaced, fully saturated hues follow the initial colour: 10 gives hues 0°, 36° and
        // so on up to 324°.
        for (int i = 0; i < density; i++) {
            int hue = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
            colors.add((alpha << 24) | (hue & 0x00FFFFFF));
        }
        colors.add((alpha << 24) | 0x00FFFFFF);
        colors.add(alpha << 24);

        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        int margin = size / 8;
        GridLayout palette = new GridLayout(context);
        palette.setColumnCount(5);
        palette.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        for (final int color : colors) {
            View swatch = new View(context);
            swatch.setTag(color);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectColor(color);
                }
            });
            swatches.add(swatch);
            palette.addView(swatch);
        }
        markSelected();
        builder.setView(palette);
        return builder.create();
    }

    private void selectColor(int color) {
        selectedColor = color;
        markSelected();
        for (OnColorSelectedListener listener : colorSelectedListeners) {
            listener.onColorSelected(color);
        }
    }

    /** Fills each swatch with its colour; the selected one gets a thick border. */
    private void markSelected() {
        for (View swatch : swatches) {
            int color = (Integer) swatch.getTag();
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            shape.setStroke(color == selectedColor ? 6 : 1, Color.GRAY);
            swatch.setBackground(shape);
        }
    }
}
