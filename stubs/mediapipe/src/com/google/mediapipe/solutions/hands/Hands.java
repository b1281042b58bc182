/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutions.hands;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.formats.proto.ClassificationProto;
import com.google.mediapipe.formats.proto.LandmarkProto;
import com.google.mediapipe.solutioncore.ErrorListener;
import com.google.mediapipe.solutioncore.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There is no hand model here: each frame reports the hand that the run has placed in front of
 * the camera with {@link #placeHand}, or no hand.
 */
public class Hands {
    private static volatile Object[] placedHand;

    private final HandsOptions options;
    private ResultListener<HandsResult> resultListener;
    private ErrorListener errorListener;

    /**
     * Context is ignored and no model is loaded, unlike MediaPipe, which builds its graph here.
     */
    public Hands(Context context, HandsOptions options) {
        this.options = options;
    }

    /**
     * Puts a hand in front of the camera: 21 normalized landmarks (x, y, z), the handedness label
     * and its score. null landmarks take the hand away.
     */
    public static void placeHand(float[][] landmarks, String label, float score) {
        placedHand = landmarks == null ? null : new Object[] {landmarks, label, score};
    }

    public void setResultListener(ResultListener<HandsResult> listener) {
        resultListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Calls the result listener at once on the caller's thread, whereas MediaPipe runs detection
     * and delivers results asynchronously.
     */
    public void send(Bitmap inputBitmap, long timestamp) {
        Object[] hand = placedHand;
        List<LandmarkProto.NormalizedLandmarkList> landmarks = new ArrayList<>();
        List<LandmarkProto.LandmarkList> worldLandmarks = new ArrayList<>();
        List<ClassificationProto.Classification> handedness = new ArrayList<>();
        // Only minDetectionConfidence is read, and at most one hand is reported whatever
        // maxNumHands says.
        if (hand != null && (float) hand[2] >= options.minDetectionConfidence()) {
            float[][] points = (float[][]) hand[0];
            if (points.length != 21) {
                if (errorListener != null) {
                    errorListener.onError("a hand has 21 landmarks", new IllegalArgumentException());
                }
                return;
            }
            List<LandmarkProto.NormalizedLandmark> normalized = new ArrayList<>();
            List<float[]> world = new ArrayList<>();
            for (float[] p : points) {
                normalized.add(new LandmarkProto.NormalizedLandmark(p[0], p[1], p[2]));
                world.add(new float[] {(p[0] - points[9][0]) * 0.1f, (p[1] - points[9][1]) * 0.1f, p[2] * 0.1f});
            }
            landmarks.add(new LandmarkProto.NormalizedLandmarkList(Collections.unmodifiableList(normalized)));
            worldLandmarks.add(new LandmarkProto.LandmarkList(world));
            handedness.add(new ClassificationProto.Classification((String) hand[1], (float) hand[2]));
        }
        if (resultListener != null) {
            resultListener.run(new HandsResult(inputBitmap, landmarks, worldLandmarks, handedness));
        }
    }

    public abstract static class Connection {
        public abstract int start();

        public abstract int end();
    }
}
