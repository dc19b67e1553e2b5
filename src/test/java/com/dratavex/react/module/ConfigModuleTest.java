/*
 * Checks the ConfigModule that JsHost registers as RNTConfigManager against Robolectric's settings
 * provider, window flags, process shadow and package manager. Promise results are read with
 * JsHost.resolved, callback results with Mockito verification, and started intents from the
 * activity's shadow. The install test walks four cases in order: no install permission, a file
 * under the external files directory, a path outside it, and no activity after onHostDestroy.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigModuleTest {
    private final JsHost host = new JsHost();
    private final ConfigModule module = host.module("RNTConfigManager");

    @Test
    public void storesPrivacyPolicyAcceptance() {
        // Starts false because nothing has been stored in this fresh application, and setting the
        // value resolves with the value set.
        assertEquals(false, JsHost.resolved(module::isPrivacyPolicyAccepted));
        assertEquals(true, JsHost.resolved(p -> module.setPrivacyPolicyAccepted(true, p)));
        assertEquals(true, JsHost.resolved(module::isPrivacyPolicyAccepted));
        // Setting it back to false must read back false as well, so the stored value follows each
        // set, not only the first one.
        module.setPrivacyPolicyAccepted(false, mock(Promise.class));
        assertEquals(false, JsHost.resolved(module::isPrivacyPolicyAccepted));
    }

    @Test
    public void portraitLockFollowsAutoRotate() {
        Callback unset = mock(Callback.class);
        // With the auto-rotate setting never written, the module answers YES, the same answer it
        // gives when rotation is off.
        module.isProtraitLock(unset);
        verify(unset).invoke("YES");
        Settings.System.putInt(host.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Callback on = mock(Callback.class);
        module.isProtraitLock(on);
        module.checkProtraitLockOn(on);
        // Both methods read the same setting, so with rotation on each answers NO and the mock
        // sees NO twice.
        verify(on, org.mockito.Mockito.times(2)).invoke("NO");
        Settings.System.putInt(host.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Callback off = mock(Callback.class);
        module.checkProtraitLockOn(off);
        verify(off).invoke("YES");
    }

    @Test
    public void keepsTheScreenOn() {
        module.setIdleDisabled("true");
        // Tests the keep-screen-on bit on the window of the activity the host resumed.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        module.setIdleDisabled("false");
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A context with no current activity has no window to change, and the call must still
        // return without throwing.
        new ConfigModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).setIdleDisabled("true");
    }

    @Test
    public void givesDeviceInfoAndConstants() {
        ReadableMap info = (ReadableMap) JsHost.resolved(module::getDeviceInfo);
        assertEquals(Build.BRAND, info.getString("BRAND"));
        assertEquals(Build.MODEL, info.getString("MODEL"));
        // Compared as an int, so the map must hold SDK_INT as a number, not a string.
        assertEquals(Build.VERSION.SDK_INT, info.getInt("SDK_INT"));
        assertEquals("Android", module.getConstants().get("systemName"));
        assertEquals(Build.VERSION.RELEASE, module.getConstants().get("systemVersion"));
        assertEquals(Build.MODEL, module.getConstants().get("model"));
    }

    @Test
    public void givesAppInfoFromTheManifest() {
        ReadableMap info = (ReadableMap) JsHost.resolved(module::getAppInfo);
        assertEquals("com.example.app", info.getString("packageName"));
        assertEquals("1.2.0", info.getString("versionName"));
        // versionCode is read back with getInt, so the map holds it as a number: 120 for
        // versionName 1.2.0.
        assertEquals(120, info.getInt("versionCode"));
    }

    @Test
    public void exitAppKillsItsOwnProcess() {
        module.exitApp();
        // ShadowProcess records the pid passed to killProcess instead of ending the JVM, so the
        // test can check which process was targeted.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void installsAnApkThroughTheFileProvider() {
        Promise noPermission = mock(Promise.class);
        // Without the unknown-sources permission the module rejects and opens the settings screen
        // for this package's URI.
        module.androidInstall("/nowhere.apk", noPermission);
        verify(noPermission).reject("PERMISSION_REQUIRED", "需要授权安装未知来源应用");
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.app", settings.getDataString());

        // Granting install permission moves the next call on to building a file-provider URI.
        shadowOf(host.context.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(host.context.getExternalFilesDir(null), "update.apk");
        Promise installed = mock(Promise.class);
        module.androidInstall(apk.getPath(), installed);
        verify(installed).resolve(true);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The authority is the package name plus .fileProvider, and the external files directory
        // maps to the external_files path, so getExternalFilesDir(null)/update.apk becomes this
        // URI.
        assertEquals("content://com.example.app.fileProvider/external_files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can read the content URI only if this grant flag is set on the intent.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Promise outside = mock(Promise.class);
        // A path outside the external files directory is rejected with INSTALL_FAILED and never
        // resolves.
        module.androidInstall("/data/other/update.apk", outside);
        verify(outside).reject("INSTALL_FAILED", "安装失败");
        verify(outside, never()).resolve(true);

        // After onHostDestroy the context has no current activity to start the installer from, so
        // even the valid file is rejected.
        host.context.onHostDestroy();
        Promise noActivity = mock(Promise.class);
        module.androidInstall(apk.getPath(), noActivity);
        verify(noActivity).reject("INSTALL_FAILED", "安装失败");
    }
}
