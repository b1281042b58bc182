/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Says which packages the app registers; the ReactHost builds their modules.
 */
public abstract class ReactNativeHost {
    /**
     * Drops the application, which React Native keeps for getApplication.
     */
    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();
}
