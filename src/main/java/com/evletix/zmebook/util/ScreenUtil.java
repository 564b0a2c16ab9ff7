/*
 * Reads the screen's pixel width and height, its density and the user's font scale from the given
 * context's resources; each call reads them afresh, so nothing is cached between calls.
 */
package com.evletix.zmebook.util;

import android.content.Context;

/**
 * 屏幕信息
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }
}
