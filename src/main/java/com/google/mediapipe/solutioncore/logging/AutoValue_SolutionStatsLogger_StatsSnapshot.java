/*
 * Holds one immutable record of seven stats counters and timings, set once by the package-private
 * constructor and read back through the accessor overrides. equals compares against any
 * StatsSnapshot through its accessors, so an instance of another subclass with the same seven
 * values compares equal. hashCode mixes the same seven fields, so equal snapshots hash alike.
 * toString lists every field by name.
 */
package com.google.mediapipe.solutioncore.logging;

final class AutoValue_SolutionStatsLogger_StatsSnapshot extends SolutionStatsLogger.StatsSnapshot {

  private final int cpuInputCount;

  private final int gpuInputCount;

  private final int finishedCount;

  private final int droppedCount;

  private final long totalLatencyMs;

  private final long peakLatencyMs;

  private final long elapsedTimeMs;

  /**
   * No checks are made, so negative counts or latencies are stored as passed.
   */
  AutoValue_SolutionStatsLogger_StatsSnapshot(
      int cpuInputCount,
      int gpuInputCount,
      int finishedCount,
      int droppedCount,
      long totalLatencyMs,
      long peakLatencyMs,
      long elapsedTimeMs) {
    this.cpuInputCount = cpuInputCount;
    this.gpuInputCount = gpuInputCount;
    this.finishedCount = finishedCount;
    this.droppedCount = droppedCount;
    this.totalLatencyMs = totalLatencyMs;
    this.peakLatencyMs = peakLatencyMs;
    this.elapsedTimeMs = elapsedTimeMs;
  }

  @Override
  int cpuInputCount() {
    return cpuInputCount;
  }

  @Override
  int gpuInputCount() {
    return gpuInputCount;
  }

  @Override
  int finishedCount() {
    return finishedCount;
  }

  @Override
  int droppedCount() {
    return droppedCount;
  }

  @Override
  long totalLatencyMs() {
    return totalLatencyMs;
  }

  @Override
  long peakLatencyMs() {
    return peakLatencyMs;
  }

  @Override
  long elapsedTimeMs() {
    return elapsedTimeMs;
  }

  @Override
  public String toString() {
    return "StatsSnapshot{"
        + "cpuInputCount=" + cpuInputCount + ", "
        + "gpuInputCount=" + gpuInputCount + ", "
        + "finishedCount=" + finishedCount + ", "
        + "droppedCount=" + droppedCount + ", "
        + "totalLatencyMs=" + totalLatencyMs + ", "
        + "peakLatencyMs=" + peakLatencyMs + ", "
        + "elapsedTimeMs=" + elapsedTimeMs
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The test is against the abstract type rather than this class, and instanceof is false for
    // null, so equals(null) returns false without a separate null check.
    if (o instanceof SolutionStatsLogger.StatsSnapshot) {
      SolutionStatsLogger.StatsSnapshot that = (SolutionStatsLogger.StatsSnapshot) o;
      return this.cpuInputCount == that.cpuInputCount()
          && this.gpuInputCount == that.gpuInputCount()
          && this.finishedCount == that.finishedCount()
          && this.droppedCount == that.droppedCount()
          && this.totalLatencyMs == that.totalLatencyMs()
          && this.peakLatencyMs == that.peakLatencyMs()
          && this.elapsedTimeMs == that.elapsedTimeMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in the next field, so the
    // order of fields changes the result and overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= cpuInputCount;
    h$ *= 1000003;
    h$ ^= gpuInputCount;
    h$ *= 1000003;
    h$ ^= finishedCount;
    h$ *= 1000003;
    h$ ^= droppedCount;
    h$ *= 1000003;
    // A long is folded by XORing it with its own upper 32 bits, and the compound assignment keeps
    // only the low 32 bits; for example totalLatencyMs of 4294967301 (2^32 + 5) gives (1) ^ (2^32
    // + 5), whose low bits are 4.
    h$ ^= (totalLatencyMs >>> 32) ^ totalLatencyMs;
    h$ *= 1000003;
    h$ ^= (peakLatencyMs >>> 32) ^ peakLatencyMs;
    h$ *= 1000003;
    h$ ^= (elapsedTimeMs >>> 32) ^ elapsedTimeMs;
    return h$;
  }

}
