/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.defaults;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultReactHost {
    private static ReactHost reactHost;

    public static synchronized ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        if (reactHost == null) {
            reactHost = new Host(context, reactNativeHost);
        }
        return reactHost;
    }

    private static class Host implements ReactHost {
        private final Context context;
        private final ReactNativeHost reactNativeHost;
        private ReactApplicationContext reactContext;
        private final List<ViewManager> viewManagers = new ArrayList<>();

        Host(Context context, ReactNativeHost reactNativeHost) {
            this.context = context;
            this.reactNativeHost = reactNativeHost;
        }

        @Override
        public void start(Activity activity, String mainComponentName) {
            if (reactContext == null) {
                reactContext = new ReactApplicationContext(context);
                reactContext.setCurrentActivity(activity);
                for (ReactPackage reactPackage : reactNativeHost.getPackages()) {
                    reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
                    viewManagers.addAll(reactPackage.createViewManagers(reactContext));
                }
                System.out.println("[host] native modules " + reactContext.getNativeModuleNames() + ", view managers " + viewManagers.size());
            }
            reactContext.setCurrentActivity(activity);
            // No JavaScript runs; React Native's host would load the bundle and render the
            // component.
            System.out.println("[host] Running \"" + mainComponentName + "\" (no JS bundle here)");
        }

        @Override
        public ReactContext getCurrentReactContext() {
            return reactContext;
        }

        @Override
        public List<ViewManager> getViewManagers() {
            return viewManagers;
        }
    }
}
