/*
 * Sets up the app process for React Native. The host lists the auto-linked packages, takes the JS
 * entry module "index" with developer support off, and enables the new architecture and Hermes.
 * reactHost builds the default host from that same reactNativeHost.
 */
package com.talletro

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // apply with an empty block returns the auto-linked package list unchanged.
          return PackageList(this).packages.apply {
          }
        }        
        
        override fun getJSMainModuleName(): String = "index"
        override fun getUseDeveloperSupport(): Boolean = false
        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader is initialised first because DefaultNewArchitectureEntryPoint.load() loads native
    // libraries through it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Load the native entry point for this app.
    DefaultNewArchitectureEntryPoint.load()
  }
}
