/*
 * Lists the React packages the host loads, the splash screen first and then BririNia. getPackages
 * builds a new list on each call, and the constructor ignores the host it is given.
 */
package com.facebook.react;

import com.bririnia.BririNiaPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages React Native's autolinking finds in node_modules and in this app.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new SplashScreenReactPackage(),
      new BririNiaPackage()
    ));
  }
}
