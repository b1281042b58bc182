/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Says which packages the app registers; the ReactHost builds their modules.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();
}
