/*
 * Connects the push SDK to PushNotificationModule through that module's static fields. A
 * successful registration stores the device token in deviceToken. When a notification is tapped,
 * its extras are stored in extra, and then a broadcast tells the module to read them. When the
 * package lookup fails, the error is logged and nothing is configured.
 */
package com.dratavex.react.module.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dratavex.react.module.PushNotificationModule;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

public class PushHelper {
    private static final String TAG = PushHelper.class.getSimpleName();

    /**
     * Starts the push service with the app key and secret from the manifest and registers the
     * device. A tapped notification hands its extras to PushNotificationModule through the
     * KEY_PUSH_MESSAGE_NOTIFICATION broadcast.
     */
    public static void init(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no meta-data", e);
            return;
        }
        // The key, channel and message secret are passed as read, and getString gives null for an
        // absent entry.
        UMConfigure.init(context, metaData.getString("UMENG_APPKEY"), metaData.getString("UMENG_CHANNEL"),
                UMConfigure.DEVICE_TYPE_PHONE, metaData.getString("UMENG_MESSAGE_SECRET"));
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                // super.launchApp keeps the SDK's default of opening the app, and extra is
                // assigned before the broadcast so the receiver finds it already set.
                super.launchApp(context, msg);
                PushNotificationModule.extra = msg.extra;
                context.sendBroadcast(new Intent(PushNotificationModule.KEY_PUSH_MESSAGE_NOTIFICATION));
            }
        });
        pushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // Only success writes the token, while a failure is just logged, so deviceToken
                // keeps whatever value it had before.
                PushNotificationModule.deviceToken = deviceToken;
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.e(TAG, "register failed: " + errCode + " " + errDesc);
            }
        });
    }
}
