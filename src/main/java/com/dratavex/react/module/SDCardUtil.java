package com.dratavex.react.module;

import android.os.Environment;
import android.os.StatFs;

public class SDCardUtil {
    /**
     * Bytes available to the app on external storage.
     */
    public static long getSDAvailableSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
