/*
 * Gives React Native the app's six native modules, all built on the same ReactApplicationContext,
 * and no view managers. Before building them it starts the crash reporter, reading its app id from
 * the manifest meta-data. A static flag, checked and set under a class-wide lock, keeps later
 * calls from starting it again.
 */
package com.dratavex.react.module;

import android.content.pm.PackageManager;
import android.util.Log;

import com.dratavex.react.third.oss.RNOssModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package that React Native loads: the app's native modules, and the crash reporter that
 * CommonUtilManager reports through, started once with the app id from the manifest.
 */
public class ModulesPackage implements ReactPackage {
    /**
     * Set only after initCrashReport returns, so a failed package lookup leaves it false and the
     * next createNativeModules call tries again.
     */
    private static boolean crashReportStarted;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        startCrashReport(reactContext);
        // ModulesPackageTest checks the module names in exactly this sequence.
        return Arrays.<NativeModule>asList(
                new CommonUtilManager(reactContext),
                new ConfigModule(reactContext),
                new PushNotificationModule(reactContext),
                new SmsModule(reactContext),
                new SpaceModule(reactContext),
                new RNOssModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /**
     * Synchronized on the class so that two concurrent calls cannot both pass the flag check and
     * start the reporter twice.
     */
    private static synchronized void startCrashReport(ReactApplicationContext context) {
        if (crashReportStarted) {
            return;
        }
        try {
            String appId = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("BUGLY_APPID");
            CrashReport.initCrashReport(context.getApplicationContext(), appId, false);
            crashReportStarted = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ModulesPackage", "no meta-data", e);
        }
    }
}
