/*
 * Collects the drawing settings for an edge animation and hands them to a view. The constructor
 * fills in defaults, chained setters change them, and createView builds a view subclass given this
 * builder, which the view then reads through the getters. setDuration also derives the speed.
 * setColors derives the gradient stops and the one or two edge colors from the same input.
 */
package com.galverix.glance;

import android.content.Context;
import android.graphics.Color;

public class EdgeViewBuilder {
    /**
     * Parallel to positions: each setColors branch gives both arrays the same length, three or
     * four.
     */
    private int[] colors;
    private int[] edgeColors;
    private float[] positions;
    private float strokeWidth;
    private int duration;
    private float startOffset;
    private float speed;
    private int phase;

    private final Context context;

    public EdgeViewBuilder(Context context){
        this.context = context;
        // Defaults are set here, so every field has a value before any getter or createView call.
        this.initDefaults();
    }

    private void initDefaults(){
        colors = new int[]{ Color.RED,Color.MAGENTA, Color.YELLOW};
        edgeColors = new int[]{ Color.RED,Color.MAGENTA};
        positions = new float[]{0f,0.5f,1f};
        strokeWidth = 3;
        duration = 7000;
        startOffset = -2.5f;
        speed = 5.0f;
        phase = 0;
    }

    /**
     * Matches the exact class object; any other class, including null, falls back to
     * LightingEdgeView.
     */
    public EdgeView createView(Class styleType){

        if(styleType == LightingEdgeView.class){
            return new LightingEdgeView(context, this);
        }else if(styleType == BlinkEdgeView.class){
            return new BlinkEdgeView(context, this);
        }else if(styleType == RunningEdgeView.class){
            return new RunningEdgeView(context, this);
        }
        return new LightingEdgeView(context, this);
    }

    public EdgeViewBuilder setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public EdgeViewBuilder setDuration(int duration) {
        this.duration = duration;


        // Speed is tiered by duration, e.g. 5000 gives 3.0, 6000 gives 4.0 and 9000 gives 5.0, and
        // calling this replaces the default speed.
        if (this.duration <= 5000) {
            this.speed = 3.0f;
        } else if (this.duration <= 7000) {
            this.speed = 4.0f;
        } else {
            this.speed = 5.0f;
        }
        return this;
    }

    /**
     * Needs at least one color. Fewer than three colors are padded by repeating the first, so the
     * gradient always has at least three stops.
     */
    public EdgeViewBuilder setColors(int... colorsArr) {
        // A single color fades through transparent in the middle of the gradient
        if(colorsArr.length == 1){
            this.colors = new int[]{ colorsArr[0], 0, colorsArr[0]};
            this.positions = new float[]{0f,0.5f,1f};
        }else if(colorsArr.length == 2) {
            this.colors = new int[]{colorsArr[0], colorsArr[1], colorsArr[0]};
            this.positions = new float[]{0f, 0.5f, 1f};
        }else if(colorsArr.length == 3){
            this.colors = new int[]{colorsArr[0], colorsArr[1], colorsArr[2]};
            this.positions = new float[]{0f, 0.5f, 1f};
        }else{
            // With four or more colors, only the first four are kept, at stops a third apart; e.g.
            // five colors drop the fifth.
            this.colors = new int[]{colorsArr[0], colorsArr[1], colorsArr[2], colorsArr[3]};
            this.positions = new float[]{0f, 0.33f, 0.66f, 1f};
        }

        // Edge colors hold one or two entries, and RunningEdgeView draws its second,
        // counter-clockwise bar only when there are two.
        if(colorsArr.length == 1){
            this.edgeColors = new int[]{ colorsArr[0] };
        }else{
            this.edgeColors = new int[]{ colorsArr[0], colorsArr[1]};
        }
        return this;
    }


    /**
     * The getters return the builder's own arrays, so changing a returned array changes what later
     * reads see.
     */
    public int[] getColors() {
        return colors;
    }
    public int[] getEdgeColors() {
        return edgeColors;
    }
    public float[] getPositions() {
        return positions;
    }
    public float getStrokeWidth() {
        return strokeWidth;
    }
    public int getDuration() {
        return duration;
    }
    public float getStartOffset() {
        return startOffset;
    }
    public float getSpeed() {
        return speed;
    }
    public int getPhase() {
        return phase;
    }

}
