// Stand-in for QuadFlask colorpicker's com.flask.colorpicker.ColorPickerView. Only its WHEEL_TYPE is
// used (by ColorPickerDialogBuilder.wheelType); the palette stand-in draws no wheel.
package com.flask.colorpicker;

/**
 * Unlike the library's ColorPickerView, which is a View that draws the colour wheel, this class
 * only holds the enum, and WHEEL_TYPE has FLOWER but not CIRCLE.
 */
public class ColorPickerView {
    public enum WHEEL_TYPE {
        FLOWER
    }
}
