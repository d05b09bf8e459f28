/*
 * Tracks the pressed-button bitmask across calls and reports the bit index of a single button once
 * every button is released; otherwise it returns -1.
 */
package com.lorrorex.games;

/** Captures one deliberate Android button and rejects combinations or unstable changes. */
final class ButtonMappingCapture {
  private int held;
  private int candidate = -1;
  private boolean conflict;
  private boolean armed;
  void reset() {
    held = 0;
    candidate = -1;
    conflict = false;
    armed = false;
  }
  /** Ignores a button still held when opened; wait for release, then press one button. */
  int accept(int currentButtons) {
    if (!armed) {
      if (currentButtons == 0) armed = true;
      return -1;
    }
    if (Integer.bitCount(currentButtons) > 1) conflict = true;
    if (held == 0 && Integer.bitCount(currentButtons) == 1)
      candidate = Integer.numberOfTrailingZeros(currentButtons);
    int accepted = -1;
    // Example: masks 0, 4, 0 arm the capture, take candidate 2, then return 2. Any moment with two
    // bits set makes that release return -1.
    if (held != 0 && currentButtons == 0) {
      accepted = conflict ? -1 : candidate;
      candidate = -1;
      conflict = false;
    }
    held = currentButtons;
    return accepted;
  }
}
