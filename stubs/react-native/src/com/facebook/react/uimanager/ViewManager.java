/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What the renderer calls to make the native view of a JS element. */
    public T createView(ThemedReactContext reactContext) {
        // No view id or props are applied here.
        return createViewInstance(reactContext);
    }
}
