/*
 * Float helpers for hit-testing a point against a circle, clamping a value to a range, and turning
 * a boolean into 1 or 0.
 */
package com.galverix.glance.utils;

public class MathUtils {
    public static boolean isInCircle(float x, float y, float x0, float y0, float r){
        // Comparing squared distances avoids a square root. The comparison is strict, so a point
        // on the edge is outside: (3,4) against a circle at the origin with radius 5 gives 25 <
        // 25, which is false.
        return (x - x0)*(x - x0) + (y - y0)*(y - y0) < r*r;
    }
    public static float range(float a, float min, float max){
        if(a < min) return min;
        if(a > max) return max;
        return a;
    }
    public static int bool(boolean a){
        return a ? 1 : 0;
    }
}
