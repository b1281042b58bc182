/*
 * Declares the abstract contract for a React Native module registered under the name "BririNia",
 * with every method body left to a concrete subclass. Each @ReactMethod is callable from
 * JavaScript: precheck, identify and enroll take a device id and report back through a Callback,
 * the camera operations settle a Promise, and initZTPalm and setEventEmitterCallBackX return
 * nothing to the caller.
 */
package com.bririnia;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Base for the BririNia native module; subclasses implement each method exposed to JavaScript.
 */
public abstract class NativeBririNiaSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, so JavaScript finds the module under exactly this name and
   * renaming it breaks that lookup.
   */
  public static final String NAME = "BririNia";
  public NativeBririNiaSpec(ReactApplicationContext context) {
    super(context);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Results come back through the Callback.
   */
  @ReactMethod
  public abstract void precheck(String deviceId, Callback onComplete);

  @ReactMethod
  public abstract void identify(String deviceId, Callback onComplete);

  @ReactMethod
  public abstract void enroll(String deviceId, Callback onComplete);

  /**
   * Numbers arrive as double because the React Native bridge passes every JavaScript number that
   * way.
   */
  @ReactMethod
  public abstract void initZTPalm(String baseURI, double brightLower, double brightUpper, double sharpness, double sharpnessEx, double cleanMin, boolean isUpload);

  /**
   * Takes a Promise, so JavaScript can await the result or catch a rejection.
   */
  @ReactMethod
  public abstract void startDirectCamera(boolean useFrontCamera,Promise promise);

  /**
   * The view tag comes in as a double like every other JavaScript number.
   */
  @ReactMethod
  public abstract void setupCameraPreview(double reactTag, Promise promise);

  @ReactMethod
  public abstract void resumeCamera(Promise promise);

  @ReactMethod
  public abstract void pauseCamera(Promise promise);

  @ReactMethod
  public abstract void adjustExposure(double exposureValue, Promise promise);

  /**
   * Takes no arguments and has neither Callback nor Promise, so JavaScript gets no completion
   * signal from it.
   */
  @ReactMethod
  public abstract void setEventEmitterCallBackX();
}
