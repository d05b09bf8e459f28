/*
 * Recognises one specific joystick and adjusts mappings for it. matches requires every identity,
 * key and axis-range check to pass. gameplay overrides four slots of a saved button mapping, and
 * triggerAxis picks the analog axis for each trigger.
 */
package com.lorrorex.games;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class CapturedAndroidPad {
  static boolean matches(InputDevice d) {
    // Identifies one specific pad by ids, name, descriptor, keys and axis ranges.
    if (d == null
        || d.getVendorId() != 0x20bc
        || d.getProductId() != 0x5500
        || !"Twin USB Joystick Twin USB Joystick".equals(d.getName())
        || !d.supportsSource(InputDevice.SOURCE_JOYSTICK)) return false;
    var descriptor = d.getDescriptor();
    // Either of the two descriptors is accepted; any other descriptor rejects the device.
    if (!"a79407f86033882279c195653dfd017b95573cf1".equals(descriptor)
        && !"eed0172ff3b1749f3fd30365eabf65ce6389c8d2".equals(descriptor)) return false;
    for (boolean present :
        d.hasKeys(
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_THUMBL,
            KeyEvent.KEYCODE_BUTTON_THUMBR))
      if (!present) return false;
    for (int axis :
        new int[] {
          MotionEvent.AXIS_X,
          MotionEvent.AXIS_Y,
          MotionEvent.AXIS_Z,
          MotionEvent.AXIS_RZ,
          MotionEvent.AXIS_HAT_X,
          MotionEvent.AXIS_HAT_Y,
          MotionEvent.AXIS_GAS,
          MotionEvent.AXIS_BRAKE
        }) {
      var r = d.getMotionRange(axis);
      // These are exact float comparisons. GAS and BRAKE must span 0…1, and every other listed
      // axis, the hats included, must span -1…1.
      if (r == null
          || r.getMax() != 1f
          || r.getMin() != (axis == MotionEvent.AXIS_GAS || axis == MotionEvent.AXIS_BRAKE ? 0f : -1f))
        return false;
    }
    return true;
  }

  static int[] gameplay(int[] saved) {
    // Cloned so the caller's array is untouched. Slots 0, 1, 9 and 10 are replaced and the rest
    // kept, so the array needs at least 11 entries.
    int[] resolved = saved.clone();
    // Fixed face-button codes for this pad.
    resolved[0] = KeyEvent.KEYCODE_BUTTON_B;
    resolved[1] = KeyEvent.KEYCODE_BUTTON_A;
    resolved[9] = KeyEvent.KEYCODE_BUTTON_Y;
    resolved[10] = KeyEvent.KEYCODE_BUTTON_X;
    return resolved;
  }

  static int triggerAxis(int side) {
    // Side 0 gets BRAKE; any other value gets GAS.
    return side == 0 ? MotionEvent.AXIS_BRAKE : MotionEvent.AXIS_GAS;
  }
}
