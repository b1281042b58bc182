/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {

  protected open val isNewArchEnabled: Boolean
    get() = false

  protected open val isHermesEnabled: Boolean?
    get() = null
}
