/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    // Only sets the flag; no libraries load.
    fabricEnabled = true
  }
}
