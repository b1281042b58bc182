/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutions.hands;

public abstract class HandsOptions {
    public abstract boolean staticImageMode();

    public abstract int maxNumHands();

    public abstract int modelComplexity();

    public abstract float minDetectionConfidence();

    public abstract float minTrackingConfidence();

    public abstract boolean runOnGpu();

    /** A builder holding MediaPipe's defaults, so a caller sets only what it changes. */
    public static Builder builder() {
        return new AutoValue_HandsOptions.Builder()
                .setStaticImageMode(false)
                .setMaxNumHands(2)
                .setModelComplexity(1)
                .setMinDetectionConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setRunOnGpu(true);
    }

    public abstract static class Builder {
        public abstract Builder setStaticImageMode(boolean value);

        public abstract Builder setMaxNumHands(int value);

        public abstract Builder setModelComplexity(int value);

        public abstract Builder setMinDetectionConfidence(float value);

        public abstract Builder setMinTrackingConfidence(float value);

        public abstract Builder setRunOnGpu(boolean value);

        public abstract HandsOptions build();
    }
}
