/*
 * Plays the JavaScript side and host activity for the modules. A mocked CatalystInstance answers
 * with real queue configuration and a device event emitter, and the context is initialised with it
 * before the real ModulesPackage builds the modules. A Robolectric activity is then resumed on the
 * context. Emitted events pile up in events in order. resolved and calledBack reduce a promise or
 * callback to the single value it received, and module looks a module up by its JavaScript name.
 */
package com.dratavex.react.module;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.bugly.crashreport.CrashReport;

import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Plays React Native's JavaScript side and host activity for the modules that ModulesPackage creates. */
public class JsHost {
    static {
        // The crash reporter sends to this machine, where nothing listens, instead of its service.
        CrashReport.setServerUrl("http://127.0.0.1:9/");
    }

    /**
     * One emit to the device event emitter, kept as its event name and map.
     */
    public record Event(String name, ReadableMap data) {
    }

    public final CatalystInstance instance = mock(CatalystInstance.class);
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final List<Event> events = new ArrayList<>();
    public final List<NativeModule> modules;
    /**
     * setup() takes the activity through create, start and resume, so it has a window for the
     * modules to use.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public JsHost() {
        // Real default queues let modules post work to the bridge's threads, and an exception on a
        // queue is rethrown rather than swallowed.
        when(instance.getReactQueueConfiguration()).thenReturn(ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
        // The emitter is a lambda over emit that records each event, and data is cast, so an emit
        // must pass a ReadableMap or null.
        when(instance.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(
                (name, data) -> events.add(new Event(name, (ReadableMap) data)));
        // Must run before the modules are created, so each module built on the context can already
        // reach the instance.
        context.initializeWithInstance(instance);
        modules = new ModulesPackage().createNativeModules(context);
        // Resumed last, which makes activity the context's current activity for every test that
        // uses this host.
        context.onHostResume(activity);
    }

    /** What the call resolves its promise with, now or from another thread within ten seconds. */
    public static Object resolved(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        // timeout keeps re-checking for up to 10000 ms, so a resolve from another thread is waited
        // for, while a reject or no call fails verification.
        verify(promise, timeout(10000)).resolve(value.capture());
        return value.getValue();
    }

    /** What the call passes its callback. */
    public static Object calledBack(Consumer<Callback> call) {
        Callback callback = mock(Callback.class);
        call.accept(callback);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        // Fails unless the callback was invoked exactly once.
        verify(callback).invoke(value.capture());
        return value.getValue();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        // An unknown name fails at once with the name as the message, while the unchecked cast to
        // T lets a wrong type surface only at the caller's assignment.
        throw new IllegalArgumentException(name);
    }
}
