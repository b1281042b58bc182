/*
 * Holds six hand-tracking options as an immutable value that is created only through the nested
 * Builder. Each setter stores its argument in a boxed field and returns the builder for chaining.
 * Calling a setter again overwrites the earlier value. build() checks every boxed field for null
 * and throws IllegalStateException naming all unset properties at once, so all six setters must be
 * called before build. equals and hashCode cover all six values and compare floats by their bit
 * patterns.
 */
package com.google.mediapipe.solutions.hands;

final class AutoValue_HandsOptions extends HandsOptions {

  private final boolean staticImageMode;

  private final int maxNumHands;

  private final int modelComplexity;

  private final float minDetectionConfidence;

  private final float minTrackingConfidence;

  private final boolean runOnGpu;

  /**
   * The constructor is private, so instances come only from Builder.build() after every property
   * has been checked.
   */
  private AutoValue_HandsOptions(
      boolean staticImageMode,
      int maxNumHands,
      int modelComplexity,
      float minDetectionConfidence,
      float minTrackingConfidence,
      boolean runOnGpu) {
    this.staticImageMode = staticImageMode;
    this.maxNumHands = maxNumHands;
    this.modelComplexity = modelComplexity;
    this.minDetectionConfidence = minDetectionConfidence;
    this.minTrackingConfidence = minTrackingConfidence;
    this.runOnGpu = runOnGpu;
  }

  @Override
  public boolean staticImageMode() {
    return staticImageMode;
  }

  @Override
  public int maxNumHands() {
    return maxNumHands;
  }

  @Override
  public int modelComplexity() {
    return modelComplexity;
  }

  @Override
  public float minDetectionConfidence() {
    return minDetectionConfidence;
  }

  @Override
  public float minTrackingConfidence() {
    return minTrackingConfidence;
  }

  @Override
  public boolean runOnGpu() {
    return runOnGpu;
  }

  @Override
  public String toString() {
    return "HandsOptions{"
        + "staticImageMode=" + staticImageMode + ", "
        + "maxNumHands=" + maxNumHands + ", "
        + "modelComplexity=" + modelComplexity + ", "
        + "minDetectionConfidence=" + minDetectionConfidence + ", "
        + "minTrackingConfidence=" + minTrackingConfidence + ", "
        + "runOnGpu=" + runOnGpu
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HandsOptions) {
      HandsOptions that = (HandsOptions) o;
      // Floats are compared through floatToIntBits, so NaN equals NaN and 0.0f differs from -0.0f;
      // hashCode uses the same bits, which keeps the two methods consistent.
      return this.staticImageMode == that.staticImageMode()
          && this.maxNumHands == that.maxNumHands()
          && this.modelComplexity == that.modelComplexity()
          && Float.floatToIntBits(this.minDetectionConfidence)
              == Float.floatToIntBits(that.minDetectionConfidence())
          && Float.floatToIntBits(this.minTrackingConfidence)
              == Float.floatToIntBits(that.minTrackingConfidence())
          && this.runOnGpu == that.runOnGpu();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
    // returns.
    h$ ^= staticImageMode ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= maxNumHands;
    h$ *= 1000003;
    h$ ^= modelComplexity;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(minDetectionConfidence);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(minTrackingConfidence);
    h$ *= 1000003;
    h$ ^= runOnGpu ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends HandsOptions.Builder {
    /**
     * These fields are boxed so that null can mean a setter was never called; primitive defaults
     * such as false or 0 would let a missing option pass unnoticed.
     */
    private Boolean staticImageMode;
    private Integer maxNumHands;
    private Integer modelComplexity;
    private Float minDetectionConfidence;
    private Float minTrackingConfidence;
    private Boolean runOnGpu;
    /**
     * The constructor sets no defaults, so every property starts unset.
     */
    Builder() {
    }
    @Override
    public HandsOptions.Builder setStaticImageMode(boolean staticImageMode) {
      this.staticImageMode = staticImageMode;
      return this;
    }
    @Override
    public HandsOptions.Builder setMaxNumHands(int maxNumHands) {
      this.maxNumHands = maxNumHands;
      return this;
    }
    @Override
    public HandsOptions.Builder setModelComplexity(int modelComplexity) {
      this.modelComplexity = modelComplexity;
      return this;
    }
    @Override
    public HandsOptions.Builder setMinDetectionConfidence(float minDetectionConfidence) {
      this.minDetectionConfidence = minDetectionConfidence;
      return this;
    }
    @Override
    public HandsOptions.Builder setMinTrackingConfidence(float minTrackingConfidence) {
      this.minTrackingConfidence = minTrackingConfidence;
      return this;
    }
    @Override
    public HandsOptions.Builder setRunOnGpu(boolean runOnGpu) {
      this.runOnGpu = runOnGpu;
      return this;
    }
    @Override
    public HandsOptions build() {
      // Each missing name is appended with a leading space that acts as the separator; if only
      // maxNumHands and runOnGpu were never set, the message becomes "Missing required properties:
      // maxNumHands runOnGpu".
      String missing = "";
      if (this.staticImageMode == null) {
        missing += " staticImageMode";
      }
      if (this.maxNumHands == null) {
        missing += " maxNumHands";
      }
      if (this.modelComplexity == null) {
        missing += " modelComplexity";
      }
      if (this.minDetectionConfidence == null) {
        missing += " minDetectionConfidence";
      }
      if (this.minTrackingConfidence == null) {
        missing += " minTrackingConfidence";
      }
      if (this.runOnGpu == null) {
        missing += " runOnGpu";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing here cannot throw, because every field was checked for null above.
      return new AutoValue_HandsOptions(
          this.staticImageMode,
          this.maxNumHands,
          this.modelComplexity,
          this.minDetectionConfidence,
          this.minTrackingConfidence,
          this.runOnGpu);
    }
  }

}
