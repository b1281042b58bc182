/* Stand-in for MediaPipe Hands (not served here): only what the project calls. */
package com.google.mediapipe.solutioncore.logging;

public interface SolutionStatsLogger {
    abstract class StatsSnapshot {
        abstract int cpuInputCount();

        abstract int gpuInputCount();

        abstract int finishedCount();

        abstract int droppedCount();

        abstract long totalLatencyMs();

        abstract long peakLatencyMs();

        abstract long elapsedTimeMs();
    }
}
