/*
 * Checks PushNotificationModule against the push SDK, Robolectric's broadcast record and the
 * events JsHost captures. initState and extra are static and outlive each test, so a @Before step
 * resets them. Registration finishes asynchronously, so tests poll initState until it reaches 2.
 * Badge counts are read from BADGE_COUNT_UPDATE broadcasts, shares from the activity's next
 * started intent, and push messages from the recorded events.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ModuleHolder;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationModuleTest {
    private final JsHost host = new JsHost();
    private final PushNotificationModule module = host.module("PushNotification");

    @Before
    public void freshState() {
        // Static state survives between tests in the same JVM, so each test starts from a
        // not-initialised module with no pending extras.
        PushNotificationModule.initState = 0;
        PushNotificationModule.extra = null;
    }

    /**
     * Only broadcasts with the badge action are counted, and anything else sent to the application
     * is ignored.
     */
    private List<Intent> badges() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())).toList();
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(host.context.getPackageManager()).installPackage(weChat);
    }

    private Intent share(String url, String title, String content, String image, Promise promise) {
        module.shareWX(url, title, content, image, promise);
        // Idling the main looper runs any work the module posted there before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void initRegistersTheDeviceOnce() throws InterruptedException {
        module.initThirdSDK();
        // The first init broadcasts a badge count of 0, and the default of -1 would show the extra
        // was absent.
        assertEquals(0, badges().get(0).getIntExtra("badge_count", -1));
        // Polls every 10 ms for up to 500 rounds, about five seconds, until registration sets
        // initState to 2.
        for (int i = 0; i < 500 && PushNotificationModule.initState != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, PushNotificationModule.initState);
        Callback callback = mock(Callback.class);
        module.getDeviceToken(callback);
        // Registration must have produced a non-empty token, and getDeviceToken must pass that
        // same token back.
        assertFalse(PushNotificationModule.deviceToken.isEmpty());
        verify(callback).invoke(PushNotificationModule.deviceToken);
        // A second init after success broadcasts no further badge, so the list stays at one.
        module.initThirdSDK();
        assertEquals(1, badges().size());
    }

    @Test
    public void setsTheBadgeFromAJavaScriptNumber() throws ReflectiveOperationException {
        // React Native's bridge picks how to read each argument from the parameter's type.
        Class<?> moduleWrapper = Class.forName("com.facebook.react.bridge.JavaModuleWrapper");
        // Builds the bridge's own module and method wrappers, whose constructors are not public,
        // so 5.0 is converted by setBadgeNum's parameter type as a real JavaScript call would be.
        Constructor<?> wrapModule = moduleWrapper.getDeclaredConstructor(JSInstance.class, ModuleHolder.class);
        Constructor<?> wrapMethod = Class.forName("com.facebook.react.bridge.JavaMethodWrapper")
                .getDeclaredConstructor(moduleWrapper, Method.class, boolean.class);
        wrapModule.setAccessible(true);
        wrapMethod.setAccessible(true);
        // findFirst takes the first public method with that name from getMethods.
        Method setBadgeNum = Arrays.stream(PushNotificationModule.class.getMethods())
                .filter(method -> method.getName().equals("setBadgeNum")).findFirst().orElseThrow();
        NativeModule.NativeMethod fromJavaScript = (NativeModule.NativeMethod) wrapMethod.newInstance(
                wrapModule.newInstance(host.instance, new ModuleHolder(module)), setBadgeNum, false);
        // 5.0 is a JavaScript number, and the later assert of badge 5 shows it arrived as that
        // whole number.
        fromJavaScript.invoke(host.instance, JavaOnlyArray.of(5.0));
        // A null count sends no broadcast, so only the bridged call's badge remains.
        module.setBadgeNum(null);
        assertEquals(1, badges().size());
        assertEquals(5, badges().get(0).getIntExtra("badge_count", -1));
    }

    @Test
    public void sharesAWebPageOrTextToWeChat() {
        installWeChat();
        Promise web = mock(Promise.class);
        // A local path for the image becomes a file URI, while the http URL below is parsed as
        // given.
        Intent page = share("https://example.com/a", "Title", "Body", "/sdcard/thumb.jpg", web);
        verify(web).resolve("success");
        // The intent is addressed to the package that installWeChat added, not offered through a
        // chooser.
        assertEquals("com.tencent.mm", page.getPackage());
        assertEquals("https://example.com/a", page.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", page.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Body", page.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(new File("/sdcard/thumb.jpg")), page.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent remote = share("https://example.com/a", "Title", "Body", "http://example.com/t.png", mock(Promise.class));
        assertEquals(Uri.parse("http://example.com/t.png"), remote.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no URL the shared text is the content, and with an empty URL and empty content it
        // falls back to the title.
        assertEquals("Body", share(null, "Title", "Body", null, mock(Promise.class)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", share("", "Title", "", null, mock(Promise.class)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFailsWithoutWeChatOrOnError() {
        Promise missing = mock(Promise.class);
        share("https://example.com/a", "Title", "Body", null, missing);
        // Without the package installed the promise is rejected with code -1 and the message
        // shown.
        verify(missing).reject("-1", "微信未安装");
        installWeChat();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which drives the module into its error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Promise failed = mock(Promise.class);
        share(null, "Title", "Body", null, failed);
        // The rejection carries code error, a message and the thrown exception.
        verify(failed).reject(eq("error"), any(String.class), any(Throwable.class));
    }

    @Test
    public void sendsPushMessagesToJavaScript() {
        // These two calls together must yield two events, and the second carries mobileData and
        // tenantId exactly as passed.
        module.testPushMessage("{\"page\":1}", "t1");
        module.firePushMessage();
        assertEquals(2, host.events.size());
        assertEquals("onPushMessage", host.events.get(0).name());
        assertEquals("{\"page\":1}", host.events.get(1).data().getString("mobileData"));
        assertEquals("t1", host.events.get(1).data().getString("tenantId"));

        // After a pause and resume, a KEY_PUSH_MESSAGE_NOTIFICATION broadcast must still reach the
        // module and send the stored message as a third event once the main looper delivers it.
        host.context.onHostPause();
        host.context.onHostResume(host.activity);
        host.context.sendBroadcast(new Intent(PushNotificationModule.KEY_PUSH_MESSAGE_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, host.events.size());

        // Once cleared, firing sends nothing, so the count stays at three.
        module.clearPushMessage();
        module.firePushMessage();
        assertEquals(3, host.events.size());
    }

    @Test
    public void tappedNotificationReachesJavaScript() throws InterruptedException {
        // Init registers the click handler with the SDK, so it has to finish before the tap is
        // simulated.
        module.initThirdSDK();
        for (int i = 0; i < 500 && PushNotificationModule.initState != 2; i++) {
            Thread.sleep(10);
        }
        UMessage message = new UMessage();
        message.extra = Map.of("mobileData", "{\"page\":2}", "tenantId", "t2");
        // Hands the message to the handler the SDK holds, and its extras must then reach
        // JavaScript once the main looper runs the broadcast.
        PushAgent.getInstance(host.context).getNotificationClickHandler().handleMessage(host.context, message);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last event is checked, because init and the earlier steps may have added others
        // before it.
        JsHost.Event event = host.events.get(host.events.size() - 1);
        assertEquals("onPushMessage", event.name());
        assertEquals("{\"page\":2}", event.data().getString("mobileData"));
        assertEquals("t2", event.data().getString("tenantId"));
    }
}
