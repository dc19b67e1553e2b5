package com.umeng.socialize.common;

import android.content.Context;

/** Stand-in for Umeng share's resource lookup: a resource id of the app by type and name. */
public class ResContainer {
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
