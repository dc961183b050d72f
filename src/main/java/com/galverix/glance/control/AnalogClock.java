/*
 * Draws a clock from a Calendar captured at construction or at the last refresh, so the hands move
 * only when a caller calls refresh; setNextAlarm changes the text and redraws. All sizes scale
 * from the smaller half-side of the view, so the face fits any bounds.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * An analog clock face: twelve ticks, hour and minute hands for the time of the last refresh(),
 * and the next alarm in small text under the centre when there is one.
 */
public class AnalogClock extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A snapshot, not live time; onDraw always uses this value.
     */
    private Calendar time = Calendar.getInstance();
    private String nextAlarm;

    public AnalogClock(Context context) {
        this(context, null);
    }

    public AnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    // null hides the alarm text
    public void setNextAlarm(String nextAlarm) {
        this.nextAlarm = nextAlarm;
        invalidate();
    }

    public void refresh() {
        time = Calendar.getInstance();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 160 dp square unless the layout says otherwise
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 95% of the smaller half-side leaves a margin; unit is a fortieth of that and sets stroke
        // widths, e.g. a 400 x 400 px view gives cx 200, radius 190 and unit 4.75.
        float radius = Math.min(cx, cy) * 0.95f;
        float unit = radius / 40f;

        // ticks, longer and thicker at 12, 3, 6 and 9
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 12; i++) {
            // With radius 190, quarter ticks run from 155.8 to 190 px and the others from 171 to
            // 190 px.
            boolean quarter = i % 3 == 0;
            paint.setStrokeWidth(quarter ? 2.5f * unit : 1.5f * unit);
            drawRay(canvas, cx, cy, i * 30, radius * (quarter ? 0.82f : 0.9f), radius);
        }

        int minute = time.get(Calendar.MINUTE);
        // Calendar.HOUR runs 0 to 11, and the minute fraction moves the hour hand between hours;
        // at 3:30 the hour is 3.5, so the hand sits at 105 degrees and the minute hand at 30 × 6 =
        // 180.
        float hour = time.get(Calendar.HOUR) + minute / 60f;
        paint.setStrokeWidth(4 * unit);
        drawRay(canvas, cx, cy, hour * 30, 0, radius * 0.5f);
        paint.setStrokeWidth(2.5f * unit);
        drawRay(canvas, cx, cy, minute * 6, 0, radius * 0.75f);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, 3 * unit, paint);

        // Drawn below the centre at 45% of the radius, with text 14% of the radius tall, centred
        // on cx.
        if (nextAlarm != null) {
            paint.setTextSize(radius * 0.14f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(nextAlarm, cx, cy + radius * 0.45f, paint);
        }
    }

    // a line along the given clockwise angle from 12 o'clock, between two distances from the centre
    private void drawRay(Canvas canvas, float cx, float cy, float degrees, float from, float to) {
        // Clockwise from 12 means x adds sin and y subtracts cos, because screen y grows downward;
        // e.g. 90 degrees draws a line straight to the right.
        double angle = Math.toRadians(degrees);
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        canvas.drawLine(cx + sin * from, cy - cos * from, cx + sin * to, cy - cos * to, paint);
    }
}
