/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the native modules and the current activity. Events emitted to JS are printed and kept
 * in {@link #getJSEvents()}, which is where the JS side reads them here.
 */
public class ReactContext extends ContextWrapper {

    /** One event handed to JS. */
    public static final class JSEvent {
        public final String name;
        public final Object params;

        JSEvent(String name, Object params) {
            this.name = name;
            this.params = params;
        }
    }

    private final Map<String, NativeModule> modules;
    private final List<JSEvent> jsEvents;
    /**
     * Held strongly here; React Native keeps only a weak reference to the activity.
     */
    private Activity currentActivity;

    public ReactContext(Context base) {
        this(base, new ConcurrentHashMap<>(), new CopyOnWriteArrayList<>());
    }

    /** A context on another base (e.g. the activity) sharing this one's modules and events. */
    protected ReactContext(Context base, ReactContext shared) {
        this(base, shared.modules, shared.jsEvents);
    }

    private ReactContext(Context base, Map<String, NativeModule> modules, List<JSEvent> jsEvents) {
        super(base);
        this.modules = modules;
        this.jsEvents = jsEvents;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void registerNativeModules(List<NativeModule> nativeModules) {
        for (NativeModule module : nativeModules) {
            modules.put(module.getName(), module);
        }
    }

    public String getNativeModuleNames() {
        return modules.keySet().toString();
    }

    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : modules.values()) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is served and any other interface throws
        // IllegalArgumentException, where React Native returns a proxy for any registered
        // JavaScriptModule that calls into JS.
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
                System.out.println("[JS event] " + eventName + " " + data);
                jsEvents.add(new JSEvent(eventName, data));
            };
            return (T) emitter;
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    public List<JSEvent> getJSEvents() {
        return jsEvents;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
