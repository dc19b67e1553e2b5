/*
 * Checks CommonUtilManager through the instance that JsHost builds, using Robolectric shadows for
 * the activity, package manager, activity manager and toasts, and Mockito mocks for callbacks,
 * promises and the UI manager. The focus test captures the UI blocks the module queues and runs
 * them by hand against a mocked view hierarchy, so it can assert state between blocks. The app
 * tests seed installed packages and launcher entries before asking the module to open them, and
 * the last test reads back what the module registered with the crash reporter.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilManagerTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own host, modules and
     * event list.
     */
    private final JsHost host = new JsHost();
    private final CommonUtilManager module = host.module("CommonUtilManager");

    @Test
    public void isAndroidQFromApi29() {
        Callback callback = mock(Callback.class);
        module.isAndroidQ(callback);
        // The expected true depends on the SDK level Robolectric runs at, which the test name
        // places at 29 or above.
        verify(callback).invoke(true);
    }

    @Test
    public void bindsFocusColoursNextFocusAndFocus() {
        UIManagerModule uiManager = mock(UIManagerModule.class);
        // The module reaches the UI manager through the mocked CatalystInstance, so this stub lets
        // every queued UIBlock be captured.
        when(host.instance.getNativeModule(UIManagerModule.class)).thenReturn(uiManager);
        LinearLayout layout = new LinearLayout(host.activity);
        View first = new View(host.activity);
        View second = new View(host.activity);
        // Only second is made focusable in touch mode here, so a focus request on it can succeed
        // while the window is in touch mode.
        second.setFocusableInTouchMode(true);
        layout.addView(first);
        layout.addView(second);
        // Attaching the layout to the resumed activity puts both views in a live window, which
        // focus changes need.
        host.activity.setContentView(layout);
        NativeViewHierarchyManager views = mock(NativeViewHierarchyManager.class);
        // Maps React tags 1 and 2 to the two views, the only lookups the queued blocks are given
        // answers for.
        when(views.resolveView(1)).thenReturn(first);
        when(views.resolveView(2)).thenReturn(second);

        module.bindView(1, Color.RED, Color.BLUE);
        // Binding tag 1 again with other colours must not replace the first binding, because the
        // asserts below still expect RED when focused and BLUE when not.
        module.bindView(1, Color.GREEN, Color.BLACK);
        // Arguments after the tag are left, right, up and down: 5 and 7 are kept, while 0 and -1
        // both come out as View.NO_ID.
        module.updateViewNextFocus(1, 5, 0, 7, -1);
        module.focusView(1);
        module.focusView(2);
        ArgumentCaptor<UIBlock> blocks = ArgumentCaptor.forClass(UIBlock.class);
        // Two bindView calls, one updateViewNextFocus and two focusView calls must queue exactly
        // five blocks.
        verify(uiManager, org.mockito.Mockito.times(5)).addUIBlock(blocks.capture());
        // Runs only the first four blocks, so first's focus and colour are checked before the
        // block that focuses tag 2 runs.
        for (int i = 0; i < 4; i++) {
            blocks.getAllValues().get(i).execute(views);
        }
        assertTrue(first.hasFocus());
        assertEquals(Color.RED, ((ColorDrawable) first.getBackground()).getColor());
        // Moving focus to second takes it off first, which must switch first to its unfocused
        // colour, BLUE.
        blocks.getAllValues().get(4).execute(views);
        assertTrue(second.hasFocus());
        assertEquals(Color.BLUE, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(5, first.getNextFocusLeftId());
        assertEquals(View.NO_ID, first.getNextFocusRightId());
        assertEquals(7, first.getNextFocusUpId());
        assertEquals(View.NO_ID, first.getNextFocusDownId());
    }

    @Test
    public void isAppRunningComparesTheTopActivitysFullName() {
        Promise promise = mock(Promise.class);
        // With no running tasks set, the check returns false and also resolves the promise with
        // false.
        assertFalse(module.isAppRunning("com.example.app.MainActivity", promise));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.app", "com.example.app.MainActivity");
        ActivityManager manager = (ActivityManager) host.context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        assertTrue(module.isAppRunning("com.example.app.MainActivity", promise));
        // A bare class name must not match, because the comparison is against the top activity's
        // full class name.
        assertFalse(module.isAppRunning("MainActivity", promise));
        verify(promise).resolve(true);
        // The two false resolutions come from the empty-task call and the short-name call.
        verify(promise, org.mockito.Mockito.times(2)).resolve(false);
    }

    @Test
    public void opensAnInstalledAppWithParams() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.app";
        shadowOf(host.context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.other.app";
        launcher.activityInfo.name = "com.other.app.Launcher";
        // A launcher entry for the package is needed to open it, since missingOrEmptyPackage shows
        // that an installed package without one resolves false.
        shadowOf(host.context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.app"), launcher);
        Promise canOpen = mock(Promise.class);
        module.canOpenApp("com.other.app", canOpen);
        verify(canOpen).resolve(true);

        // JavaScript numbers arrive as doubles, so the count of 3 is expected back as the double
        // extra 3.0.
        JavaOnlyMap params = JavaOnlyMap.of("name", "x", "on", true, "count", 3);
        Promise open = mock(Promise.class);
        module.openApp("com.other.app", "com.other.app.Detail", params, open);
        verify(open).resolve(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.other.app", "com.other.app.Detail"), started.getComponent());
        assertEquals("x", started.getStringExtra("name"));
        assertTrue(started.getBooleanExtra("on", false));
        assertEquals(3.0, started.getDoubleExtra("count", 0), 0);
    }

    @Test
    public void missingOrEmptyPackage() {
        Promise open = mock(Promise.class);
        // An app that is not installed resolves false and shows a toast rather than rejecting.
        module.openApp("com.missing.app", null, null, open);
        verify(open).resolve(false);
        assertEquals("app not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo service = new PackageInfo();
        service.packageName = "com.service.app";
        shadowOf(host.context.getPackageManager()).installPackage(service);
        Promise noLauncher = mock(Promise.class);
        module.openApp("com.service.app", null, null, noLauncher);
        verify(noLauncher).resolve(false);
        Promise canOpen = mock(Promise.class);
        // An empty package name both returns false and rejects the promise with an exception.
        assertFalse(module.canOpenApp("", canOpen));
        verify(canOpen).reject(any(Exception.class));
    }

    @Test
    public void reportsToTheCrashReporter() {
        // The user data under key user is the id and name joined with nothing between them, so 42
        // and Ann give 42Ann.
        module.regUser("42", "Ann");
        assertEquals("42", CrashReport.getUserId());
        assertEquals("42Ann", CrashReport.getUserData(host.context, "user"));
        // These three calls have no assertion, so the test only requires that they return without
        // throwing.
        module.logError("tag", "broken");
        module.logInfo("tag", "fine");
        module.report("handled");
    }
}
