/*
 * Holds an immutable pair of int endpoints for a hand connection. It has value equality against
 * any Hands.Connection and a hash built from start and then end.
 */
package com.google.mediapipe.solutions.hands;

final class AutoValue_Hands_Connection extends Hands.Connection {

  private final int start;

  private final int end;

  AutoValue_Hands_Connection(
      int start,
      int end) {
    this.start = start;
    this.end = end;
  }

  @Override
  public int start() {
    return start;
  }

  @Override
  public int end() {
    return end;
  }

  @Override
  public String toString() {
    return "Connection{"
        + "start=" + start + ", "
        + "end=" + end
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Hands.Connection) {
      Hands.Connection that = (Hands.Connection) o;
      return this.start == that.start()
          && this.end == that.end();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Because the value is multiplied before each XOR, start=1,end=2 and start=2,end=1 hash
    // differently, just as equals treats them as unequal.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= start;
    h$ *= 1000003;
    h$ ^= end;
    return h$;
  }

}
