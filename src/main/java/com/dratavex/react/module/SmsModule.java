/*
 * Native module "SmsModule" that watches incoming SMS while the app is in the foreground and sends
 * any message body containing smsKey to JavaScript as a "fillLoginSmsCode" event. The receiver is
 * registered on the current activity in onHostResume and unregistered in onHostPause, so messages
 * arriving while paused are not seen. JavaScript can also call fillLoginSmsCode directly, which
 * emits the given string the same way.
 */
package com.dratavex.react.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

public class SmsModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String smsKey = "广联达";
    private static String TAG = SmsModule.class.getSimpleName();

    public static Map<String, String> extra;

    private final BroadcastReceiver receiver;


    public SmsModule(ReactApplicationContext context) {
        super(context);
        Log.w(TAG, "registerReceiver2222");
        // Decodes each raw PDU from the "pdus" extra into an SmsMessage; the first body containing
        // smsKey is forwarded whole, not just a code, and the loop stops, so one broadcast yields
        // at most one event.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("onReceive2222 receive =");
                if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                    Bundle bundle = intent.getExtras();
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage msg;
                    for (Object pdu : pdus) {
                        msg = SmsMessage.createFromPdu((byte[]) pdu);
                        String sender = msg.getOriginatingAddress();
                        String msgBody = msg.getMessageBody();
                        Log.w(TAG, "pdu=" + sender);
                        Log.w(TAG, "" + !TextUtils.isEmpty(msgBody));
                        Log.w(TAG, " " + (msgBody != null && msgBody.contains(smsKey)));
                        if(!TextUtils.isEmpty(msgBody)&&msgBody.contains(smsKey)){
                            fillLoginSmsCode(msgBody);
                            break;
                        }
                    }
                }
            }
        };
        context.addLifecycleEventListener(this);

    }


    @Override
    public String getName() {
        return "SmsModule";
    }

    @ReactMethod
    public void fillLoginSmsCode(String code) {


        Log.w(TAG, "fillLoginSmsCode22222");
        // Null or empty strings are ignored; an active React instance is also required, otherwise
        // the event is silently dropped.
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (this.getReactApplicationContext().hasActiveReactInstance()) {
            WritableMap payload = Arguments.createMap();
            payload.putString("smsBody", code);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("fillLoginSmsCode", payload);
        }
    }

    @Override
    public void onHostResume() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            FLog.e("ReactNative", "no activity to register receiver");
            return;
        }
        Log.w(TAG, "onHostResume");
        // Registration on each resume pairs with the unregister in onHostPause; the system
        // delivers SMS_RECEIVED only to apps holding the RECEIVE_SMS permission.
        activity.registerReceiver(receiver, new IntentFilter(SMS_RECEIVED_ACTION));
    }

    @Override
    public void onHostPause() {
        Log.w(TAG, "onHostPause");
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        try {
            Log.w(TAG, "unregisterReceiver");
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            FLog.e("ReactNative", "receiver already unregistered", e);
        }
    }

    @Override
    public void onHostDestroy() {

    }


}
