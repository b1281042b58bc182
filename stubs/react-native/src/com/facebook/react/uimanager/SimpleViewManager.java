/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
