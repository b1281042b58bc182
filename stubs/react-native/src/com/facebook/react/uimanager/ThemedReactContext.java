/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/**
 * The context views are made in: the activity's, with the application context's modules.
 */
public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, reactApplicationContext);
        setCurrentActivity(reactApplicationContext.getCurrentActivity());
    }
}
