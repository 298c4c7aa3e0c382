/*
 * Static helpers that read screen facts from a Context's resources.
 */
package com.fenremex.lagukotakrock;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {

    // Large and extra large screens
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so both LARGE and XLARGE pass the check.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The width that the default column count is meant for: the display's shorter side, in pixels
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in portrait and landscape, for example 1080 for
        // a 1080x1920 display.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
