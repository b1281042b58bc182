/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.formats.proto;

import java.util.List;

public final class LandmarkProto {
    private LandmarkProto() {
    }

    /** A landmark with x and y normalized to the image size, z on the scale of x. */
    public static final class NormalizedLandmark {
        private final float x;
        private final float y;
        private final float z;

        public NormalizedLandmark(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }
    }

    public static final class NormalizedLandmarkList {
        private final List<NormalizedLandmark> landmarks;

        public NormalizedLandmarkList(List<NormalizedLandmark> landmarks) {
            this.landmarks = landmarks;
        }

        public List<NormalizedLandmark> getLandmarkList() {
            return landmarks;
        }
    }

    /** Landmarks in metres around the hand's centre. */
    public static final class LandmarkList {
        /**
         * Keeps raw float triples and has no getter, unlike the protobuf LandmarkList, whose
         * getLandmarkList gives Landmark messages.
         */
        private final List<float[]> landmarks;

        public LandmarkList(List<float[]> landmarks) {
            this.landmarks = landmarks;
        }
    }
}
