/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactHost {
    /**
     * Builds the context and every package's modules and view managers for this activity (once),
     * then runs the main component.
     */
    void start(Activity activity, String mainComponentName);

    ReactContext getCurrentReactContext();

    List<ViewManager> getViewManagers();
}
