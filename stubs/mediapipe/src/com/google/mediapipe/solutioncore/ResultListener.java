/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutioncore;

public interface ResultListener<T> {
    void run(T result);
}
