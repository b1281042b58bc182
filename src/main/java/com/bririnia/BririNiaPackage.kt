/*
 * Gives React Native this app's native side: one module, from BririNiaModule.getInstance with the
 * application context, and a PalmCameraViewManager that is made anew on each call.
 */
package com.bririnia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BririNiaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(BririNiaModule.getInstance(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(PalmCameraViewManager())
}
