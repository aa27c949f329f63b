/*
 * Clamping for ints and floats, plus an arctangent of a point given x first.
 */
package com.ws.utils;

public final class MathUtil {
    public static int clampInt(int value, int min, int max) {
        int result = value;
        // The min check comes first, so if min exceeds max, a value below min returns min.
        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }
        return result;
    }

    public static float clampFloat(float value, float min, float max) {
        float result = value;
        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }
        return result;
    }

    /**
     * Takes (x, y), the reverse of Math.atan2's order, and returns the angle of the point in (-π,
     * π], or 0 at the origin; e.g. (-1, 0) gives π and (0, -2) gives -π/2.
     */
    public static double atan2(double x, double y) {
        double eps = 0;
        double res = 0.0;
        if (x == 0.0) {
            if (y > eps)
                res = Math.PI/2.0;
            else if (y != 0.0)
                res = -Math.PI/2.0;
        }
        else if (x > 0.0)
            res = Math.atan(y/x);
        else if (x < 0.0)
        {
            if (y >= 0.0)
                res = Math.atan(y/x) + Math.PI;
            else
                res = Math.atan(y/x) - Math.PI;
        }
        return res;
    }

    /**
     * E.g. (0, 1) gives 90.
     */
    public static double atan2Degrees(double x, double y) {
        return atan2(x, y)*180.0/Math.PI;
    }
}
