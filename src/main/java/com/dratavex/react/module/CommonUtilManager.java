/*
 * Gives JavaScript access to native helpers through the React Native bridge. One group changes
 * focus on native views: each method queues a UI block on the UI manager, which looks up the view
 * by its React tag and changes its focus listener, its focus targets or its current focus. A
 * second group inspects apps: it checks the top activity, looks for an installed package, and
 * launches another app with extras built from a JavaScript map. `openApp` calls `canOpenApp` with
 * a null promise and uses only its boolean result. The rest passes user data, log lines and
 * messages to the crash-report library.
 */
package com.dratavex.react.module;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.common.util.ExceptionWithNoStacktrace;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//公共类
public class CommonUtilManager extends ReactContextBaseJavaModule {

    /**
     * The bridge context, used to look up the UI manager, get system services, show toasts and
     * start activities.
     */
    private ReactApplicationContext context;

    public CommonUtilManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.CommonUtilManager.
        return "CommonUtilManager";
    }

    /**
     * 是否为安卓10及以上
     * @param callback
     */
    @ReactMethod
    public void isAndroidQ(Callback callback) {
        try {
            // The callback gets one boolean, which is true on API 29 and later.
            callback.invoke(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        } catch (Exception e) {
            // If invoke throws, the error is only printed and the callback is not retried.
            e.printStackTrace();
        }
    }

    /**
     * 绑定view 处理焦点问题
     *
     * @param viewId
     * @param selectColor
     * @param color
     */
    @ReactMethod
    public void bindView(final int viewId, final Integer selectColor, final Integer color) {
        try {
            // A UI block runs on the UI thread once pending view operations are applied, so the
            // view for viewId has been created by the time execute runs.
            context.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    // If the view already has a focus listener, it is kept as it is, so repeated
                    // calls neither stack listeners nor change the colors set first.
                    if (view.getOnFocusChangeListener() != null) {
                        return;
                    } else {
                        // Lets touch give the view focus, not only key or remote navigation.
                        view.setFocusableInTouchMode(true);
                        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    // The colors are ARGB ints unboxed from Integer and are
                                    // applied to whichever view gains or loses focus.
                                    v.setBackgroundColor(selectColor);
                                } else {
                                    v.setBackgroundColor(color);
                                }
                            }
                        });
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新视图焦点的移动目标
     *
     * @param viewId
     * @param leftViewId
     * @param rightViewId
     * @param upViewId
     * @param downViewId
     */
    @ReactMethod
    public void updateViewNextFocus(final int viewId, final int leftViewId, final int rightViewId, final int upViewId, final int downViewId) {
        try {
            context.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    View view = nativeViewHierarchyManager.resolveView(viewId);

                    // An id of zero or less leaves that direction as it is; for example (5, 0, 12,
                    // 0, 0) sets only the right target, to 12.
                    if (leftViewId > 0) {
                        view.setNextFocusLeftId(leftViewId);
                    }

                    if (rightViewId > 0) {
                        view.setNextFocusRightId(rightViewId);
                    }

                    if (upViewId > 0) {
                        view.setNextFocusUpId(upViewId);
                    }

                    if (downViewId > 0) {
                        view.setNextFocusDownId(downViewId);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置view获取焦点
     *
     * @param viewId
     */
    @ReactMethod
    public void focusView(final int viewId) {
        try {
            context.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    // Requesting focus inside the UI block makes it happen on the UI thread after
                    // the view exists.
                    view.requestFocus();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测栈顶Activity是否为指定的类
     *
     * @param activityName
     * @param promise
     */
    @ReactMethod
    public boolean isAppRunning(String activityName, Promise promise) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent one, and compares the full class name of its
        // top activity with activityName.
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
        // With no task returned, the answer is false.
        if (list.size() > 0) {
            System.out.println("classname is = " + list.get(0).topActivity.getClassName());
            if (list.get(0).topActivity.getClassName().equals(activityName)) {
                // The promise can be null when this is called from Java; the return value carries
                // the same answer for such callers.
                if (promise != null) {
                    promise.resolve(true);
                }
                return true;
            } else {
                if (promise != null) {
                    promise.resolve(false);
                }
                return false;
            }
        } else {
            if (promise != null) {
                promise.resolve(false);
            }
            return false;
        }

    }

    /**
     * 能否打开目标包下的App
     *
     * @param packageName
     * @param promise
     */
    @ReactMethod
    public boolean canOpenApp(String packageName, Promise promise) {
        // A null or empty name shows a toast, rejects, and returns false without checking
        // packages.
        if (TextUtils.isEmpty(packageName)) {
            Toast.makeText(context, "传入包名为空，请检查后重试", Toast.LENGTH_SHORT).show();
            if (promise != null) {
                promise.reject(new Exception("传入包名为空，请检查后重试"));
            }
            return false;
        }
        PackageManager manager = context.getPackageManager();
        // Does a linear scan of the installed packages for an exact name match; a null list counts
        // as not installed.
        List<PackageInfo> infoList = manager.getInstalledPackages(0);
        if (infoList != null) {
            for (int i = 0; i < infoList.size(); i++) {
                String pkName = infoList.get(i).packageName;
                if (pkName.equals(packageName)) {
                    if (promise != null) {
                        promise.resolve(true);
                    }
                    return true;
                }
            }
        }
        if (promise != null) {
            promise.resolve(false);
        }
        return false;
    }

    /**
     * 打开另一个App
     *
     * @param packageName
     * @param className
     * @param params
     * @param promise
     */
    @ReactMethod
    public void openApp(String packageName, String className, ReadableMap params, Promise promise) {
        // Reuses the installed-package check only for its boolean, passing a null promise so that
        // this method's own promise settles once.
        if (canOpenApp(packageName, null)) {
            Context ctx = context.getApplicationContext();
            PackageManager packageManager = ctx.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // An installed package without a launcher activity has no launch intent to open.
            if (intent == null) {
                if (promise != null) {
                    promise.resolve(false);
                }
                return;
            }
            // Clears the package field on the launch intent, so the component alone picks the
            // target.
            intent.setPackage(null);
            if (className != null) {
                // If className is given, it replaces the launcher activity and must name an
                // activity in packageName.
                intent.setClassName(packageName, className);
            }
            if (params != null) {
                // Each extra is read back with the typed getter that matches the type of its
                // converted value, so a key keeps its JavaScript value under the same name.
                HashMap<String, Object> map = params.toHashMap();
                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    System.out.println("key = " + key + ", value = " + map.get(key));
                    // The extra type is picked from the simple class name of the converted value.
                    // Values that are not String, Boolean, Integer or Double, such as nulls, nested
                    // maps or arrays, are skipped.
                    String classSimpleName = map.get(key) == null ? null : map.get(key).getClass().getSimpleName();
                    if (String.class.getSimpleName().equalsIgnoreCase(classSimpleName)) {
                        intent.putExtra(key, params.getString(key));
                    } else if (Boolean.class.getSimpleName().equalsIgnoreCase(classSimpleName)) {
                        intent.putExtra(key, params.getBoolean(key));
                    } else if (Integer.class.getSimpleName().equalsIgnoreCase(classSimpleName)) {
                        intent.putExtra(key, params.getInt(key));
                    } else if (Double.class.getSimpleName().equalsIgnoreCase(classSimpleName)) {
                        intent.putExtra(key, params.getDouble(key));
                    }
                }
            }
            // The launch intent is started from the application context, not from an activity.
            context.startActivity(intent);
            if (promise != null) {
                promise.resolve(true);
            }
        } else {
            // Reached when the package is missing or the name was empty, in which case two toasts
            // appear.
            Toast.makeText(context, "app not installed", Toast.LENGTH_SHORT).show();
            if (promise != null) {
                promise.resolve(false);
            }
        }
    }

    //设置自定义用户信息
    @ReactMethod
    public void regUser(String userId, String userName) {

        // 设置用户ID
        CrashReport.setUserId(context, userId);

        // Extra data
        CrashReport.putUserData(context, "user", userId + userName);

    }

    /**
     * Sends the line to the crash-report library's log at error level.
     */
    @ReactMethod
    public void logError(String tag, String msg) {
        BuglyLog.e(tag, msg);
    }

    /**
     * Same as logError, at info level.
     */
    @ReactMethod
    public void logInfo(String tag, String msg) {
        BuglyLog.i(tag, msg);
    }

    /**
     * Wraps the message in an exception without a stack trace and posts it as a caught exception,
     * so it is reported without crashing the app.
     */
    @ReactMethod
    public void report(String msg) {
        CrashReport.postCatchedException(new ExceptionWithNoStacktrace(msg));
    }

}
