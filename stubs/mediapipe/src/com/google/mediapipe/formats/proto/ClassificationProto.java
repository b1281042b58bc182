/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.formats.proto;

public final class ClassificationProto {
    private ClassificationProto() {
    }

    public static final class Classification {
        private final String label;
        private final float score;

        /**
         * Public here, whereas the protobuf class is built with newBuilder().
         */
        public Classification(String label, float score) {
            this.label = label;
            this.score = score;
        }

        public String getLabel() {
            return label;
        }

        public float getScore() {
            return score;
        }
    }
}
