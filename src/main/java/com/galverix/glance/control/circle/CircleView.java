/*
 * Turns a one-finger drag into a growing circle. The shape chosen elsewhere decides which icon is
 * shown and is passed to the callback when a gesture completes. The caller passes touch events to
 * handleTouch. A down event records the centre and resets the gesture state, and each move sets
 * the radius to the finger's distance from that centre. Every radius change, from the finger or
 * from an ObjectAnimator through radiusProperty, goes through setRadius, which updates haptics,
 * alphas and the drawn radius. Lifting after the radius has reached maxRadius expands the circle
 * and reports to the static callback; any other end shrinks it. The static shape and listener are
 * shared by every instance, and setCallback must run before any expand.
 */
package com.galverix.glance.control.circle;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.galverix.glance.R;
import com.galverix.glance.control.DelegateDrawable;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.KeyActionHelper;
import com.galverix.glance.util.Logger;

public class CircleView extends View {
    /**
     * Read on every down event to pick the icon and passed to onFinished; a value of 5 makes the
     * gesture complete as soon as the finger touches down.
     */
    public static int shape;

    /**
     * Static, so the last setCallback call on any instance sets the callback for all of them.
     */
    private static Callback listener;
    /**
     * Lets ObjectAnimator drive setRadius, so animated frames run the same threshold, haptic and
     * alpha logic as finger moves.
     */
    private static final Property<CircleView, Float> radiusProperty =
            new android.util.FloatProperty<CircleView>("setRadius") {
                @Override
                public void setValue(CircleView object, float value) {
                    object.setRadius(value);
                }

                @Override
                public Float get(CircleView object) {
                    return object.radius;
                }
            };

    /**
     * All three are read from dimension resources in pixels in initialize.
     */
    private float maxRadius;
    private float shrinkThreshold;
    private float cornerOffset;

    private DelegateDrawable cornerTopLeft;
    private DelegateDrawable cornerTopRight;
    private DelegateDrawable cornerBottomLeft;
    private DelegateDrawable cornerBottomRight;

    private Paint paint;
    /**
     * Logical radius; drawnRadius is sqrt(radius / 50) * 50, so radius 200 draws at 100, 50 draws
     * at 50 and 12.5 draws at 25.
     */
    private float radius;
    private float drawnRadius;
    /**
     * Set by shrink and cleared on the next down event; while true, setRadius skips the peak,
     * pull-back and haptic checks.
     */
    private boolean released;
    private float[] center = new float[2];
    /**
     * Tracks whether the radius is at or above maxRadius. It flips on every crossing in either
     * direction, and its value at ACTION_UP decides between expand and collapse.
     */
    private boolean reachedMax;
    /**
     * Largest radius seen in the current gesture; pulling back more than shrinkThreshold below it
     * collapses the circle.
     */
    private float peakRadius;
    private ObjectAnimator animator;
    private float colorAlpha;
    private Drawable icon;
    /**
     * Starts at -1 so the first updateIcon call loads a drawable unless the resource id is itself
     * -1.
     */
    private int iconId = -1;
    private ColorFilter colorFilter;
    private int outerColor;
    private int color;
    private int shortAnimTime;
    private int mediumAnimTime;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void setRadiusToPoint(float x, float y) {
        setRadius((float) Math.hypot(x - center[0], y - center[1]));
    }

    /**
     * Cancels any running animator first so that only one animation ever drives the radius.
     */
    private void animateRadius(float from, float to, int duration) {
        Logger.error("startAnimatorBy: " + from + "-" + to);
        cancelAnimator();
        animator = ObjectAnimator.ofFloat(this, radiusProperty, from, to);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * The filter is only set again when the colour changes or a new icon drawable has just been
     * loaded. Icons on a background with luminance above 0.5 get the darkening filter, so the icon
     * must already be loaded.
     */
    private void applyColor(int newColor, boolean newIcon) {
        boolean lightBackground;
        int oldColor = color;
        color = newColor;
        if (oldColor != newColor || newIcon) {
            lightBackground = android.support.v4.graphics.ColorUtils.calculateLuminance(newColor) > 0.5;
            icon.setColorFilter(lightBackground ? colorFilter : null);
        }
    }

    /**
     * widthRange is the space left beside the corner drawable. For example, a view 1080 wide with
     * a corner 100 wide and cornerOffset 8 gives a translation of 980 - 8 = 972 when x is 1.
     */
    private void drawCorner(Canvas canvas, Drawable corner, int x, int y) {
        final int widthRange = getMeasuredWidth() - corner.getBounds().width();
        final int heightRange = getMeasuredHeight() - corner.getBounds().height();

        // x and y are 0 or 1 and select the left/right and top/bottom edge. Each axis's offset
        // points inward: 0 gives +cornerOffset, 1 gives -cornerOffset.
        float offsetX = (1 - 2 * x) * cornerOffset;
        float offsetY = (1 - 2 * y) * cornerOffset;

        canvas.save();
        canvas.translate((widthRange * x) + offsetX, (heightRange * y) + offsetY);
        corner.draw(canvas);
        canvas.restore();
    }

    /**
     * released is set before the radius drops, so the falling radius cannot trip the pull-back
     * check in setRadius, which would call collapse again.
     */
    private void shrink(boolean animate) {
        released = true;
        if (animate) {
            animateRadius(radius, 0, mediumAnimTime);
        } else {
            setRadius(0f);
        }
    }

    /**
     * colorFilter must exist before applyColor runs. The final setRadius(0) sets the starting
     * corner alpha and drawn radius.
     */
    private void initialize() {
        final Resources res = getResources();

        cornerOffset = res.getDimension(R.dimen.finger_corner_offset);
        maxRadius = res.getDimension(R.dimen.finger_radius_max);
        shrinkThreshold = res.getDimension(R.dimen.finger_shrink_threshold);
        shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);

        cornerTopLeft = new DelegateDrawable("corner_top_left");
        cornerTopRight = new DelegateDrawable("corner_top_right");
        cornerBottomLeft = new DelegateDrawable("corner_bottom_left");
        cornerBottomRight = new DelegateDrawable("corner_bottom_right");
        paint = new Paint();
        paint.setAntiAlias(true);

        createColorFilter();
        setRadius(0);
    }

    /**
     * The loop finds the distance to the farthest of the four view corners, stored as x,y pairs in
     * pos.
     */
    private void expand(boolean animate) {
        if(animate) {
            int[] pos = new int[]{0, 0, 0, getHeight(), getWidth(), getHeight(), getWidth(), 0};
            float maxDist = 0;
            for (int i = 0; i < pos.length; i = i + 2) {
                double distance = Math.hypot(center[0] - pos[i], center[1] - pos[i + 1]);
                if (distance > maxDist) {
                    maxDist = (float) distance;
                }
            }

            final int correction = 50;
            // Squaring against 50 undoes the square root in setRadius, so the drawn radius equals
            // maxDist. For example, maxDist 500 gives 5000, which draws at sqrt(100) * 50 = 500.
            float realRadius = (float) (correction * Math.pow(maxDist / correction, 2));
            animateRadius(radius, realRadius, shortAnimTime);
        }
        // Runs whether or not the animation starts, with level 1 and the current shape; a null
        // listener here throws.
        listener.onFinished(0f, 0f, 1, shape);
        shrink(false);
    }

    /**
     * R, G and B each get a factor of -1 and a zero offset, so they become zero or less and are
     * clamped to 0. Pixels turn black and keep their alpha.
     */
    private void createColorFilter() {
        float[] matrix = new float[] {
                -1, 0, 0, 0, 0,
                0, -1, 0, 0, 0,
                0, 0, -1, 0, 0,
                0, 0, 0, 1, 0};
        colorFilter = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Reloads the icon only when the shape maps to a different resource id, and returns true so
     * that applyColor sets the filter on the new drawable.
     */
    private boolean updateIcon() {
        int newIcon = KeyActionHelper.getIconResId(shape);
        if (newIcon != iconId) {
            iconId = newIcon;
            icon = GlanceUtils.getDrawableCompat(getContext(), iconId);
            assert icon != null;
            icon.setBounds(0, 0,
                    icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight());
            // mutate keeps the alpha and filter changes made here out of the drawable's shared
            // constant state.
            icon = icon.mutate();

            float progress = getProgress();
            int iconAlpha = (int) (255 * Math.pow(progress, 3));
            icon.setAlpha(iconAlpha);
            return true;
        }
        return false;
    }

    private void expandNow() {
        expand(true);
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Clamped above at 1, so radii past maxRadius still count as full progress.
     */
    private float getProgress() {
        return Math.min(radius / maxRadius, 1);
    }

    private void setOuterColor(int newColor) {
        outerColor = newColor;
    }

    /**
     * Example: with peak 250 and shrinkThreshold 40, a finger that comes back to 205 (a drop of
     * 45) collapses the circle and returns before the alphas are updated.
     */
    private void setRadius(float radius) {
        this.radius = radius;
        if (!released) {
            if (this.radius > peakRadius) {
                peakRadius = this.radius;
            } else if ((peakRadius - this.radius) > shrinkThreshold) {
                collapse();
                return;
            }
            final boolean maxed = this.radius >= maxRadius;
            if (reachedMax != maxed) {
                reachedMax = maxed;
                // Haptic feedback fires on each crossing of maxRadius, whether the radius rises or
                // falls, but only in touch mode.
                if (isInTouchMode()) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        }

        float progress = getProgress();
        if (icon != null) {
            // The icon fades in cubically: progress 0.5 gives 255 * 0.125, or 31.
            int iconAlpha = (int) (255 * Math.pow(progress, 3));
            icon.setAlpha(iconAlpha);
        }

        // Corner masks fade from 50 at progress 0 to 0 at full progress.
        int maskAlpha = (int) (50 * Math.pow(1 - progress, .3f));
        cornerTopLeft.setAlpha(maskAlpha);
        cornerTopRight.setAlpha(maskAlpha);
        cornerBottomLeft.setAlpha(maskAlpha);
        cornerBottomRight.setAlpha(maskAlpha);

        setRadiusDrawn((float) Math.sqrt(radius / 50) * 50);
    }

    /**
     * Schedules onDraw for the next animation frame instead of drawing at once.
     */
    private void setRadiusDrawn(float radiusDrawn) {
        this.drawnRadius = radiusDrawn;
        postInvalidateOnAnimation();
    }

    public void collapse() {
        shrink(true);
    }

    /**
     * Returns true only for single-pointer events it handles. Once a gesture has been released,
     * only a new ACTION_DOWN is processed, so any later events from the finished gesture are
     * ignored.
     */
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (!released || action == MotionEvent.ACTION_DOWN) {
            final int pointerCount = event.getPointerCount();
            // A second finger collapses the circle and the event is reported as not handled.
            if (pointerCount > 1) {
                collapse();
            } else {
                final float x = event.getX();
                final float y = event.getY();

                Logger.error("action tttt: " + action + "-" + shape);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Clears any view Animation; the ObjectAnimator is separate and is
                        // cancelled on the next line.
                        clearAnimation();
                        // A shrink or expand still running from the last gesture would keep
                        // driving setRadius during this one.
                        cancelAnimator();
                        boolean newIcon = updateIcon();
                        applyColor(Color.WHITE, newIcon);
                        setOuterColor(Color.WHITE);
                        reachedMax = false;
                        peakRadius = 0;
                        center[0] = x;
                        center[1] = y;
                        released = false;

                        // Writes the field directly, skipping setRadius, so the expand animation
                        // starts from 900 without any threshold checks.
                        if(shape == 5) {
                            radius = 900f;
                            expandNow();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel always collapses. An up collapses unless the radius was still at
                        // or above maxRadius when the finger lifted.
                        if (!reachedMax || action == MotionEvent.ACTION_CANCEL) {
                            collapse();
                        } else {
                            expandNow();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        setRadiusToPoint(x, y);
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Corner drawables need a context before they can draw; onDetachedFromWindow resets them and
     * stops any animation.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Context context = getContext();
        cornerTopLeft.attachContext(context);
        cornerTopRight.attachContext(context);
        cornerBottomLeft.attachContext(context);
        cornerBottomRight.attachContext(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        cornerTopLeft.reset();
        cornerTopRight.reset();
        cornerBottomLeft.reset();
        cornerBottomRight.reset();

        super.onDetachedFromWindow();
    }

    /**
     * Drawing order is corners, then a tinted overlay over the whole canvas, then the circle, then
     * the icon on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float progress = getProgress();

        drawCorner(canvas, cornerTopLeft, 0, 0);
        drawCorner(canvas, cornerTopRight, 1, 0);
        drawCorner(canvas, cornerBottomLeft, 0, 1);
        drawCorner(canvas, cornerBottomRight, 1, 1);


        int baseAlpha = (int) (colorAlpha * 255f);
        // Overlay alpha rises linearly from baseAlpha toward 70% of the remaining range. With baseAlpha=0 and
        // progress 1 it is 178.
        int overlayAlpha = baseAlpha + (int) ((255 - baseAlpha) * progress * .7f);
        canvas.drawColor(Color.argb(overlayAlpha, Color.red(outerColor), Color.green(outerColor), Color.blue(outerColor)));
        paint.setColor(color);
        // The circle's alpha rises with the cube root of progress: 0.125 gives 127.
        paint.setAlpha((int) (255 * Math.pow(progress, 3f/9f)));
        canvas.drawCircle(center[0], center[1], drawnRadius, paint);

        // The icon appears only from half progress, scaled from 0.75 up to 1.0. The translation
        // centres the scaled icon on the touch point; for example, width 48 at scale 0.75 shifts
        // it left by 18.
        if(progress >= .5f) {
            float scale = 1f / 2f + progress * 1f / 2f;
            canvas.save();
            canvas.translate(
                    center[0] - icon.getMinimumWidth() / 2 * scale,
                    center[1] - icon.getMinimumHeight() / 2 * scale);
            canvas.scale(scale, scale);
            icon.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Writes the static field, replacing the callback for every instance.
     */
    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * expand reports x and y as 0 and level as 1.
     */
    public interface Callback {
        public void onFinished(float x, float y, int level, int shape);
    }
}
