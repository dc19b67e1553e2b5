/*
 * Gives JavaScript access, under the name RNTConfigManager, to app and device settings. It stores
 * and reads the privacy-policy flag through UserInfo, reports the system auto-rotate setting,
 * turns keep-screen-on on or off, and builds maps of build and package details. It can also kill
 * the app process and start APK installation through a FileProvider URI. Results go back through
 * promises or callbacks, and constants are given once through getConstants.
 */
package com.dratavex.react.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ConfigModule extends ReactContextBaseJavaModule {
    /**
     * Used for the content resolver, the package manager and UserInfo.
     */
    private ReactApplicationContext mContext;

    public ConfigModule(ReactApplicationContext context) {
        super(context);

        mContext = context;
    }

    /**
     * 设置是否已接受政策
     *
     * @param accept
     * @param promise
     */
    @ReactMethod
    public void setPrivacyPolicyAccepted(boolean accept, Promise promise) {
        UserInfo.setPrivacyPolicyAccepted(mContext, accept);
        // Resolves true as soon as UserInfo.setPrivacyPolicyAccepted returns.
        promise.resolve(true);
    }

    /**
     * 获取是否已接受政策
     *
     * @param promise
     */
    @ReactMethod
    public void isPrivacyPolicyAccepted(Promise promise) {
        promise.resolve(UserInfo.isPrivacyPolicyAccepted(mContext));
    }

    //判断竖屏锁是否打开
    @ReactMethod
    public void isProtraitLock(Callback successBack) {
        // Starts at 0, so a missing setting is reported the same as auto-rotate off.
        int isOpen = 0;
        try {
            isOpen = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (successBack != null) {
            // ACCELEROMETER_ROTATION 1 means auto-rotate is on and gives "NO"; 0 or a missing
            // value gives "YES", meaning the orientation is locked.
            successBack.invoke(isOpen == 1 ? "NO" : "YES");
        }

    }

    /**
     * 检查竖屏锁是否打开
     *
     * @param successBack
     */
    @ReactMethod
    public void checkProtraitLockOn(Callback successBack) {
        // Works the same way as isProtraitLock, including the "YES" answer when the setting is
        // missing.
        int isOpen = 0;
        try {
            isOpen = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (successBack != null) {
            successBack.invoke(isOpen == 1 ? "NO" : "YES");
        }
    }

    /**
     * 设置是否保持屏幕常亮
     *
     * @param disabled
     */
    @ReactMethod
    public void setIdleDisabled(final String disabled) {
        // With no current activity, the call does nothing and does not report back.
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Window flags must change on the UI thread, and bridge methods do not run there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // parseBoolean is true only for "true" in any letter case, so any other
                    // string, including null, clears the flag.
                    if (Boolean.parseBoolean(disabled)) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    }

    /**
     * 获取手机设备信息
     */
    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        WritableMap result = Arguments.createMap();

        Log.i("mobile info:", "型号：" + Build.MODEL + ",品牌：" + Build.BRAND + ",厂商：" + Build.MANUFACTURER);

        result.putString("BRAND", Build.BRAND);
        result.putString("MANUFACTURER", Build.MANUFACTURER);
        result.putString("MODEL", Build.MODEL);
        // Build.TIME is a long and is sent as its decimal string.
        result.putString("TIME", Build.TIME + "");
        result.putString("TAGS", Build.TAGS);
        result.putString("DEVICE", Build.DEVICE);
        result.putString("DISPLAY", Build.DISPLAY);
        result.putString("TYPE", Build.TYPE);
        result.putString("HARDWARE", Build.HARDWARE);
        result.putString("USER", Build.USER);

        result.putString("PRODUCT", Build.PRODUCT);
        result.putString("RELEASE", Build.VERSION.RELEASE);
        result.putInt("SDK_INT", Build.VERSION.SDK_INT);
        result.putString("BASE_OS", Build.VERSION.BASE_OS);
        result.putString("CODENAME", Build.VERSION.CODENAME);

        promise.resolve(result);
    }

    /**
     * 获取App信息
     */
    @ReactMethod
    public void getAppInfo(Promise promise) {
        WritableMap result = Arguments.createMap();
        try {
            // The app asks for its own package; if the lookup fails, the map is still resolved,
            // possibly empty or partly filled.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            result.putString("nativeLibraryDir", packageInfo.applicationInfo.nativeLibraryDir);
            result.putString("processName", packageInfo.applicationInfo.processName);
            result.putString("name", packageInfo.applicationInfo.name);
            result.putString("packageName", packageInfo.applicationInfo.packageName);
            result.putString("versionName", packageInfo.versionName);
            result.putInt("versionCode", packageInfo.versionCode);

            Log.i("ConfigModule App Info:", result.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        promise.resolve(result);
    }

    //退出App
    @ReactMethod
    public void exitApp() {
        // Ends the process at once, so no reply reaches JavaScript.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 安卓安装
    @ReactMethod
    public void androidInstall(String filePath, Promise promise) {

        boolean haveInstallPermission;

        // Both the settings screen and the installer are started from the current activity.
        if (getCurrentActivity() == null) {
            // Rejects before any activity is used.
            promise.reject("INSTALL_FAILED", "安装失败");
            return;
        }

        // 8.0 以上先判断是否有允许未知来源安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, installing APKs needs the user to allow this app as an unknown source.
            haveInstallPermission = getCurrentActivity().getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                // Opens the unknown-sources settings for this app and rejects with
                // PERMISSION_REQUIRED, so the caller must call again after the user grants it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageURI = Uri.parse("package:" + getCurrentActivity().getPackageName());
                intent.setData(packageURI);
                getCurrentActivity().startActivity(intent);
                promise.reject("PERMISSION_REQUIRED", "需要授权安装未知来源应用");
                return;
            }
        }

        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileProvider" and must match the provider
            // in the manifest; a file outside its paths throws and is rejected as INSTALL_FAILED.
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(filePath));
            Log.i("ConfigModule filePath info:", filePath);
            Log.i("ConfigModule uri info:", uri.toString());
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI, which it could not open otherwise.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getCurrentActivity().startActivity(install);
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("INSTALL_FAILED", "安装失败");
        }

    }

    /**
     * 常量导出 getConstants
     *
     * @return A Map containing the device information
     */
    @Override
    public Map<String, Object> getConstants() {
        // These values are exported once when the module's constants are read, and JavaScript
        // reads them without an async call.
        Map<String, Object> constants = new HashMap<>();
        constants.put("systemName", "Android");
        constants.put("systemVersion", Build.VERSION.RELEASE);
        constants.put("brand", Build.BRAND);
        constants.put("model", Build.MODEL);
        return constants;
    }

    @Override
    public String getName() {
        return "RNTConfigManager";
    }
}
