/*
 * Converts dp to pixels for the screen density, rounding half up by adding 0.5 and then
 * truncating.
 */
package com.zenvetia.patient.utils;

import android.content.Context;

public class DensityUtils {
    /**
     * dp 转 px
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
