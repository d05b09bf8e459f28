/*
 * Adapts a parsed gamepad layout into TwinReport snapshots, keeping the last value of every field
 * between reports. The constructor narrows the accepted axes, settles repeated axes and seeds
 * neutral values. decode merges one report into a copy of that state through HidGamepad.decode and
 * commits it only on success. It then maps the full state into button bits, a hat value and four
 * 0..255 axis lanes.
 */
package com.lorrorex.games;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns HID input reports of a parsed joystick/gamepad descriptor into
 * {@link TwinReport}s. Only Generic Desktop X, Y, Z, Rz and Hat switch plus
 * Button page fields are accepted; other Generic Desktop usages throw.
 *
 * <p>Decoding is transactional: a malformed report leaves the previous state
 * untouched. Bounds, sign and padding rules are those of {@link HidGamepad}.
 */
final class HidPadReport {
  final HidGamepad layout;
  /**
   * Generic Desktop usages that appear more than once; decode leaves their lanes at the default.
   */
  final Set<Integer> ambiguousAxes = new HashSet<Integer>();
  /**
   * Last value per Field.key(), across all report IDs.
   */
  private final Map<String, Integer> state = new HashMap<String, Integer>();

  HidPadReport(byte[] descriptor) {
    layout = HidGamepad.parse(descriptor);
    for (final HidGamepad.Field field : layout.fields) {
      // Accepts X (0x30), Y (0x31), Z (0x32), Rz (0x35) and the hat (0x39); parse already limits
      // Generic Desktop usages to 0x30..0x39.
      if (field.page == 1
          && field.usage != 0x30 && field.usage != 0x31 && field.usage != 0x32
          && field.usage != 0x35 && field.usage != 0x39) {
        throw new IllegalArgumentException("Eixo HID requer adaptação explícita: "
            + field.usage);
      }
      // A repeated axis is tolerated only within the same report and collection
      // with the same range and null state; any other repetition is rejected.
      if (field.page == 1) for (final HidGamepad.Field other : layout.fields) {
        if (other != field && other.page == field.page && other.usage == field.usage
            && (other.report != field.report || other.collection != field.collection
            || other.min != field.min || other.max != field.max
            || other.nullable != field.nullable)) {
          throw new IllegalArgumentException(
              "Eixos repetidos sem associação segura entre relatórios/coleções");
        }
      }
      // Tolerated repeated axes are marked ambiguous and left neutral when decoding.
      if (field.page == 1) for (final HidGamepad.Field other : layout.fields) {
        if (other != field && other.page == field.page && other.usage == field.usage) {
          ambiguousAxes.add(field.usage);
        }
      }
      // Neutral start values: released buttons, released hat, mid-range axes.
      state.put(field.key(), field.page == 9 ? 0
          : field.usage == 0x39 // -1 marks a released hat
              ? -1 : (int) ((field.min + (long) field.max + 1) / 2));
    }
  }

  TwinReport decode(byte[] report) {
    // Copying state keeps fields of other report IDs at their last values, since layout.decode
    // writes only the current report's fields.
    Map<String, Integer> candidate = new HashMap<String, Integer>(state);
    if (!layout.decode(report, candidate)) return null; // atomic: no field is advanced
    state.clear();
    state.putAll(candidate);
    TwinReport out = new TwinReport();
    out.channel = 1;
    out.common.hidButtons = true;
    // 15 is also what an out-of-range hat maps to below, and 0x80 is each lane's value when no
    // field sets it.
    out.common.hat = 15;
    Arrays.fill(out.common.raw, 0, 4, 0x80);

    for (final HidGamepad.Field field : layout.fields) {
      int value = state.get(field.key());
      // Repeated axes are skipped rather than guessing which one is meant.
      if (field.page == 1 && ambiguousAxes.contains(field.usage)) continue;
      if (field.page == 9) {
        // Button usage n sets bit n - 1; usages stop at 32, so bit 31 is the highest.
        if (value != 0) out.common.buttons |= 1 << (field.usage - 1);
      } else if (field.usage == 0x39) {
        // A released hat (-1, from start or from null state) lies outside a range whose minimum is
        // 0 or more, and so reads 15.
        out.common.hat = (value < field.min || value > field.max) ? 15 : value - field.min;
      } else {
        // Lanes: X is 0, Y is 1, Z is 2 and Rz is 3.
        int lane = field.usage == 0x30 ? 0 : field.usage == 0x31 ? 1
            : field.usage == 0x32 ? 2 : 3;
        // Scales linearly to 0..255: range -127..127 with value 0 gives 127.5, rounded to 128.
        out.common.raw[lane] = (int) Math.round(
            ((double) value - field.min) * 255d / ((double) field.max - field.min));
      }
    }
    return out;
  }
}
