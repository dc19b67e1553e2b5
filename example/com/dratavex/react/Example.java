/*
 * Drives a few native modules the way JavaScript calls would, outside the test suite, and prints
 * each callback argument, promise outcome and emitted event. A JsHost builds the modules through
 * ModulesPackage and resumes a Robolectric activity. The config and space calls answer through
 * print callbacks, and the push call adds to host.events. The upload goes to a local OssServer and
 * is awaited with a latch before the stored object's size is printed. Events are listed last, so
 * those raised by the earlier calls are included.
 */
package com.dratavex.react;

import com.dratavex.react.module.ConfigModule;
import com.dratavex.react.module.JsHost;
import com.dratavex.react.module.PushNotificationModule;
import com.dratavex.react.module.SpaceModule;
import com.dratavex.react.stubs.OssServer;
import com.dratavex.react.third.oss.RNOssModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app's JavaScript on the Robolectric host: calls a few native modules as
 * NativeModules.X.method(...) would and prints what JavaScript receives. Not part of the tests;
 * run it with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Arrays.toString renders the varargs array, so a callback invoked with no arguments prints []
     * after the label.
     */
    private static Callback print(String call) {
        return args -> System.out.println(call + " -> " + Arrays.toString(args));
    }

    /**
     * PromiseImpl sends resolve to its first callback and reject to its second, so each outcome
     * prints under its own suffix.
     */
    private static Promise promise(String call) {
        return new PromiseImpl(print(call + " resolved"), print(call + " rejected"));
    }

    @Test
    public void run() throws Exception {
        JsHost host = new JsHost();
        ConfigModule config = host.module("RNTConfigManager");
        config.getAppInfo(promise("RNTConfigManager.getAppInfo()"));
        config.setPrivacyPolicyAccepted(true, promise("RNTConfigManager.setPrivacyPolicyAccepted(true)"));
        config.isPrivacyPolicyAccepted(promise("RNTConfigManager.isPrivacyPolicyAccepted()"));

        SpaceModule space = host.module("SpaceModule");
        space.getAppName(print("SpaceModule.getAppName()"));
        space.getVersionInfo(print("SpaceModule.getVersionInfo()"));

        PushNotificationModule push = host.module("PushNotification");
        push.testPushMessage("{\"page\":\"home\"}", "tenant-1");

        OssServer oss = new OssServer("photos");
        File file = File.createTempFile("photo", ".jpg");
        // 200 * 1024 gives 204800 zero bytes, so the stored length printed later can be compared
        // against this figure.
        Files.write(file.toPath(), new byte[200 * 1024]);
        JavaOnlyMap upload = JavaOnlyMap.of("endpoint", oss.endpoint(), "bucketName", "photos", "objectKey", "2026/photo.jpg",
                "accessKeyId", "key", "accessKeySecret", "secret", "securityToken", "token", "expiration", "2099-01-01T00:00:00Z");
        // The upload runs on the SDK's threads; the promise settles when it ends.
        String call = "RNOss.uploadFile(" + file.getName() + ")";
        // Whichever settle callback runs counts it down, so the main thread waits for one outcome,
        // not both.
        CountDownLatch settled = new CountDownLatch(1);
        host.<RNOssModule>module("RNOss").uploadFile(file.getPath(), upload, new PromiseImpl(
                args -> { print(call + " resolved").invoke(args); settled.countDown(); },
                args -> { print(call + " rejected").invoke(args); settled.countDown(); }));
        // The wait is bounded at 30 seconds and its boolean result is not checked, so the run
        // moves on either way.
        settled.await(30, TimeUnit.SECONDS);
        System.out.println("OSS stand-in holds photos/2026/photo.jpg: " + oss.object("photos", "2026/photo.jpg").length + " bytes");
        // Stopped only after the stored object has been read back.
        oss.stop();

        // Recorded in emit order by the host's event emitter, so this list runs from the push call
        // through the upload.
        for (JsHost.Event event : host.events) {
            System.out.println("event " + event.name() + " -> " + event.data());
        }
    }
}
