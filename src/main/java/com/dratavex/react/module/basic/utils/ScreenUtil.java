package com.dratavex.react.module.basic.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size and density of the device's screen, read once from the display metrics.
 */
public class ScreenUtil {
    public static int widthPixels;
    public static int heightPixels;
    public static float density;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        density = metrics.density;
    }
}
