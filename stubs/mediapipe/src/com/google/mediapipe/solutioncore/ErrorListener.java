/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutioncore;

public interface ErrorListener {
    void onError(String message, RuntimeException e);
}
