package com.oe.platform.android.behavior;

/**
 * 范围工具
 */
class RangeUtils {

    /**
     * 将数值限制在 [min, max] 范围内
     * @param n
     * @param min
     * @param max
     * @return
     */
    static int clamp(int n, int min, int max) {
        // min is tested first, so if min exceeds max, low values still return min.
        if (n < min) {
            return min;
        }
        if (n > max) {
            return max;
        }
        return n;
    }

}
