/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost

  val reactHost: ReactHost?
    get() = null
}
