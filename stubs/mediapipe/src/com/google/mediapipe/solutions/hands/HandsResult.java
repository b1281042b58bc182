/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutions.hands;

import android.graphics.Bitmap;

import com.google.mediapipe.formats.proto.ClassificationProto;
import com.google.mediapipe.formats.proto.LandmarkProto;

import java.util.List;

public class HandsResult {
    private final Bitmap inputBitmap;
    private final List<LandmarkProto.NormalizedLandmarkList> multiHandLandmarks;
    private final List<LandmarkProto.LandmarkList> multiHandWorldLandmarks;
    private final List<ClassificationProto.Classification> multiHandedness;

    /**
     * Lists are kept as passed, mutable ones included, whereas MediaPipe's HandsResult returns
     * ImmutableList values.
     */
    HandsResult(Bitmap inputBitmap, List<LandmarkProto.NormalizedLandmarkList> multiHandLandmarks,
                List<LandmarkProto.LandmarkList> multiHandWorldLandmarks,
                List<ClassificationProto.Classification> multiHandedness) {
        this.inputBitmap = inputBitmap;
        this.multiHandLandmarks = multiHandLandmarks;
        this.multiHandWorldLandmarks = multiHandWorldLandmarks;
        this.multiHandedness = multiHandedness;
    }

    public Bitmap inputBitmap() {
        return inputBitmap;
    }

    public List<LandmarkProto.NormalizedLandmarkList> multiHandLandmarks() {
        return multiHandLandmarks;
    }

    public List<LandmarkProto.LandmarkList> multiHandWorldLandmarks() {
        return multiHandWorldLandmarks;
    }

    public List<ClassificationProto.Classification> multiHandedness() {
        return multiHandedness;
    }
}
