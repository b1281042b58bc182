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
   * Results come back through a Callback, even though the parameter is named promise.
   */
  @ReactMethod
  public abstract void precheck(String params, Callback promise);

  @ReactMethod
  public abstract void identify(String params, Callback promise);

  @ReactMethod
  public abstract void enroll(String params, Callback promise);

  /**
   * Numeric IDs arrive as double because the React Native bridge passes every JavaScript number
   * that way.
   */
  @ReactMethod
  public abstract void initZTPalm(String token, double orgId, double defId, double userId, double appType, double productType, boolean debug);

  @ReactMethod
  public abstract void startDirectCamera(boolean silentMode,Promise promise);

  @ReactMethod
  public abstract void setupCameraPreview(double regionPercentage, Promise promise);

  @ReactMethod
  public abstract void resumeCamera(Promise promise);

  @ReactMethod
  public abstract void pauseCamera(Promise promise);

  @ReactMethod
  public abstract void adjustExposure(double ev, Promise promise);

  @ReactMethod
  public abstract void setEventEmitterCallBackX();
}
