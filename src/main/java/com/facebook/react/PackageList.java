package com.facebook.react;

import android.app.Application;

import com.bririnia.BririNiaPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages React Native's autolinking finds in node_modules and in this app.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public Application getApplication() {
    return reactNativeHost.getApplication();
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new SplashScreenReactPackage(),
      new BririNiaPackage()
    ));
  }
}
