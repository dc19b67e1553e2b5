package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.UUID;

/**
 * Stand-in for Umeng's push agent (the served SDK lacks setBadgeNum and does not load here): hands
 * out a registration id kept on the device, shows the badge through the launcher's badge broadcast
 * and keeps the notification click handler.
 */
public class PushAgent {
    private static UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    private final Context context;
    private final SharedPreferences prefs;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    /** The agent's state is kept in the app's preferences, so each instance shares it. */
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void onAppStart() {
        // The stand-in keeps no start statistics.
    }

    public void setBadgeNum(int num) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", num);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void register(UPushRegisterCallback callback) {
        if (!UMConfigure.isInitialized()) {
            callback.onFailure("-1", "app key or secret missing");
            return;
        }
        String id = getRegistrationId();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        callback.onSuccess(id);
    }

    public String getRegistrationId() {
        return prefs.getString("registration_id", "");
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }
}
