/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Only starts the host; React Native also shows a root view.
        ReactHost host = ((ReactApplication) mActivity.getApplication()).getReactHost();
        host.start(mActivity, mMainComponentName);
    }
}
