/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/** React Native's merged libraries; none ships here, so names map to themselves. */
object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(input: String): String = input

  /**
   * Calls no JNI_OnLoad, unlike React Native's.
   */
  override fun invokeJniOnload(libraryName: String) {}
}
