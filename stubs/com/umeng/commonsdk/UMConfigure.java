package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for Umeng's common SDK configuration (the real SDK is not usable here): keeps the app key
 * and push secret that the push stand-in registers with.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    static String appKey;
    static String pushSecret;

    public static void setLogEnabled(boolean enabled) {
        // The stand-in writes no log either way.
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.pushSecret = pushSecret;
    }

    public static boolean isInitialized() {
        return appKey != null && pushSecret != null;
    }
}
