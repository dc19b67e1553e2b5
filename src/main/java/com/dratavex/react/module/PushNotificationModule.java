/*
 * Exposes a React Native module named "PushNotification" that starts the Umeng push SDK, sets the
 * app badge, returns the push registration id, shares links or text through UMShareAPI, and
 * forwards push payloads to JavaScript. Push data moves through the static map extra:
 * testPushMessage fills it, firePushMessage reads "mobileData" and "tenantId" from it and emits an
 * "onPushMessage" event, and clearPushMessage drops it. A broadcast with the action
 * KEY_PUSH_MESSAGE_NOTIFICATION also calls firePushMessage, through a receiver registered on each
 * host resume and removed on host destroy. Sharing uses mainActivity, which is set by
 * initSocialSDK, and onHostResume calls that with the current activity.
 */
package com.dratavex.react.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dratavex.react.module.push.PushHelper;
import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PushNotificationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String tag = PushNotificationModule.class.getName();

    /**
     * Broadcast action the receiver's filter matches; a matching broadcast re-sends the stored
     * extra to JavaScript.
     */
    public static final  String KEY_PUSH_MESSAGE_NOTIFICATION = "com.glodon.nova.UIOnPushMessageNotification";
    /** Context */
    private ReactApplicationContext context;
    /**
     * Handler on the main looper; runOnMainThread posts share work here so it runs on the UI
     * thread, whatever bridge thread called the ReactMethod.
     */
    private static Handler mSDKHandler = new Handler(Looper.getMainLooper());
    /**
     * Activity used for every share and thumbnail built here; it is static, so it holds the last
     * activity passed to initSocialSDK across module instances.
     */
    private static Activity mainActivity;
    public static String deviceToken;

    /**
     * Pending push payload shared by all instances and threads, with keys "mobileData" and
     * "tenantId"; null means there is nothing to deliver.
     */
    public static Map<String, String> extra;

    /**
     * Init progress set only by initThirdSDK: 0 not started, 1 one-time setup done and background
     * init started, 2 background init finished.
     */
    public static int initState=0;


    /**
     * Empty bodies answer the calls a JavaScript NativeEventEmitter makes when subscribing; events
     * go out through RCTDeviceEventEmitter whatever these receive.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Registering for host lifecycle lets onHostResume attach the broadcast receiver and refresh
     * mainActivity.
     */
    public PushNotificationModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        Log.i(tag, "getName");
        // Name JavaScript uses to find this module in NativeModules.
        return "PushNotification";
    }

    public static void initSocialSDK(Activity activity){
        mainActivity = activity;
    }

    private static void runOnMainThread(Runnable runnable) {
        // A zero delay still queues the runnable behind pending main-thread work instead of
        // running it inline, even on the main thread.
        mSDKHandler.postDelayed(runnable, 0);
    }

    @ReactMethod
    public void setBadgeNum(Double num) {
        // A null number from JavaScript is ignored; otherwise intValue truncates, so 3.9 sets a
        // badge of 3.
        if(num==null){
            return;
        }
        PushAgent.getInstance(this.getReactApplicationContext()).setBadgeNum(num.intValue());
    }

    @ReactMethod
    public void initThirdSDK(){
        // Once the background init has finished (state 2) the call does nothing. At state 1 the
        // one-time setup is skipped, but the background init is started again, so two calls before
        // the first thread finishes start two init threads.
        if(initState>1 ){
            return;
        }
        if(initState<1){
            initState = 1;
            //App启动时调用
            PushAgent.getInstance(this.getReactApplicationContext()).onAppStart();
            //设置角标为0
            PushAgent.getInstance(this.getReactApplicationContext()).setBadgeNum(0);
            // 关闭友盟log
            UMConfigure.setLogEnabled(false);

        }

        // PushHelper.init runs on a new thread only in the main process; in any other process the
        // state stays at 1. The thread logs the registration id and only then sets state 2.
        if(UMUtils.isMainProgress(this.getReactApplicationContext())){
            new Thread(() -> {
                PushHelper.init(this.getReactApplicationContext());
                Log.i("initThirdSDK ", "init successes, deviceToken: " + PushAgent.getInstance(this.getReactApplicationContext()).getRegistrationId());
                initState =2;
            }).start();
        }
    }

    @ReactMethod
    public void getDeviceToken(Callback cb){
        // Reads the id at once without waiting for initThirdSDK's background thread, so the value
        // depends on whether that init has finished.
        cb.invoke(PushAgent.getInstance(this.getReactApplicationContext()).getRegistrationId());

    }

    private UMImage getImage(String path) {
        // Picks the image source by prefix: "http" is a remote URL, "/" an absolute file, "res" a
        // drawable name with "res/" removed, so "res/logo" looks up drawable "logo"; any other
        // text is passed as a string. Null or empty gives no thumbnail.
        if(TextUtils.isEmpty(path)){
            return null;
        }
        if(path.startsWith("http")){
            return new UMImage(mainActivity, path);
        }
        if(path.startsWith("/")){
            return new UMImage(mainActivity, new File(path));
        }
        if(path.startsWith("res")){
            int icon = ResContainer.getResourceId(this.getReactApplicationContext().getCurrentActivity(), "drawable", path.replace("res/",""));
            return new UMImage(mainActivity, icon);
        }
        return  new UMImage(mainActivity, path);
    }

    @ReactMethod
    public void shareWX(String shareUrl, String shareTitle, String shareContent, String imageUrl, Promise promise) {
        // The whole check-and-share runs on the main thread. The promise is rejected at once if
        // the WEIXIN platform is missing or unsupported; otherwise the share listener settles it.
        runOnMainThread(() -> {
            UMShareAPI umShareAPI = UMShareAPI.get(mainActivity);
            boolean isInstall= umShareAPI.isInstall(mainActivity, SHARE_MEDIA.WEIXIN);
            if(isInstall){
                Log.i(tag, "shareWX isInstall");
                boolean isSupport = umShareAPI.isSupport(mainActivity, SHARE_MEDIA.WEIXIN);
                if(isSupport){
                    Log.i(tag, "shareWX isSupport");
                    // With a URL a web card carrying title, thumbnail and description is shared;
                    // without one, plain text is sent, falling back to the title when content is
                    // null or empty, so content "" with title "Hi" shares "Hi".
                    if(shareUrl!=null && !shareUrl.isEmpty()){
                        UMWeb web = new UMWeb(shareUrl);
                        web.setTitle(shareTitle);//标题
                        web.setThumb(getImage(imageUrl));  //缩略图
                        web.setDescription(shareContent);//描述
                        new ShareAction(mainActivity)
                                .setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(getUMShareListener(promise)).share();
                    }else{
                        String text = shareContent;
                        if(text==null || text.isEmpty()){
                            text = shareTitle;
                        }
                        new ShareAction(mainActivity).setPlatform(SHARE_MEDIA.WEIXIN)
                                .withText(text).setCallback(getUMShareListener(promise)).share();
                    }
                }else {
                    promise.reject("-1","不支持微信分享");
                }
            }else{
                promise.reject("-1","微信未安装");
            }
        });
    }

    /**
     * Turns the share outcome into the promise's result: a result resolves "success", an error
     * rejects with the throwable's message, a cancel rejects with "cancel"; onStart does nothing,
     * so the promise stays pending until one of these arrives.
     */
    private UMShareListener getUMShareListener(Promise promise) {

        return new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                promise.resolve("success");

            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                promise.reject("error", t.getMessage(),t);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                promise.reject("error", "cancel");
            }
        };
    }

    @ReactMethod
    public void testPushMessage(String mobileData,String tenantId) {
        // Replaces any stored payload, then fires it at once; a null mobileData makes the fire
        // emit nothing.
        extra = new HashMap<String, String>();
        extra.put("mobileData",mobileData);
        extra.put("tenantId",tenantId);
        this.firePushMessage();
    }

    @ReactMethod
    public void clearPushMessage() {
        Log.i(tag, "clearPushMessage");
        if (extra == null) {
            return;
        }

        // Until extra is set again, firePushMessage calls and broadcasts emit nothing.
        extra = null;
    }


    @ReactMethod
    public void firePushMessage() {
        Log.i(tag, "firePushMessage");
        // One read of the shared field, so that clearPushMessage on another thread can't empty it
        // between the checks below and their use.
        Map<String, String> extra = PushNotificationModule.extra;
        // Without a payload, or with a payload lacking mobileData, nothing is sent. The payload is
        // kept after sending, so each later call or broadcast sends the same event again until
        // clearPushMessage.
        if (extra == null) {
            return;
        }

        Log.i(tag, "firePushMessage: " + extra.toString());
        String mobileData = extra.get("mobileData");
        Log.i(tag, "firePushMessage2" + mobileData);
        if (mobileData == null) {
            return;
        }
        // Sends only while the JavaScript instance is active; otherwise the event is dropped but
        // extra stays for a later call.
        if (this.getReactApplicationContext().hasActiveCatalystInstance()) {
            WritableMap payload = Arguments.createMap();
            payload.putString("mobileData", mobileData);
            payload.putString("tenantId", extra.get("tenantId"));

            this.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onPushMessage", payload);
        }
    }
    @Override
    public void onHostResume() {
        Activity activity = getCurrentActivity();
        Log.i(tag, "onHostResume1");
        if (activity == null) {
            FLog.e("ReactNative", "no activity to register receiver");
            return;
        }
        // Refreshed on every resume, so shares use the activity most recently brought to the
        // foreground.
        initSocialSDK(activity);
        Log.i(tag, "registerReceiver  success");
        // The receiver stays registered while the app is in the background, so an earlier resume's
        // registration is dropped first and each broadcast is delivered once.
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.i(tag, "receiver not registered yet");
        }
        activity.registerReceiver(receiver, new IntentFilter(KEY_PUSH_MESSAGE_NOTIFICATION));

    }

    @Override
    public void onHostPause() {
        Log.i(tag, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.i(tag, "onHostDestroy");
        Activity activity = getCurrentActivity();
        // With no current activity the method returns without unregistering anything.
        if (activity == null) {
            return;
        }
        try {
            Log.i(tag, "unregisterReceiver");
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            FLog.e("ReactNative", "receiver already unregistered", e);
        }
    }



    /**
     * Each broadcast matching the filter replays the stored extra; the intent's own contents are
     * not read.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "PushNotificationModule");
            firePushMessage();
        }
    };

}
