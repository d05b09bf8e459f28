/*
 * Rewrites controller key events into the navigation keys that menus understand. The event-only
 * translate applies a fixed per-device remap. The Context overload starts from that result. For
 * devices that ControllerProfiles or Controllers recognise, it then maps the resolved action
 * number to center, back or a direction. Whenever the key code changes, a new KeyEvent is built
 * that copies every other field of the source, so timing, repeat count, meta state, device and
 * source stay intact.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.InputDevice;
import android.view.KeyEvent;

final class MenuPadKeys {
    /**
     * The Twin USB Joystick reports one of its buttons as BUTTON_3; treat it
     * as DPAD_CENTER so it confirms in menus.
     */
    static int translate(int vendor, int product, String name, int key) {
        // All three identity checks and the full name string must match exactly; any other device
        // or key comes back unchanged.
        if (vendor == 0x0810 && product == 0x0001
                && "Twin USB Joystick Twin USB Joystick".equals(name)
                && key == KeyEvent.KEYCODE_BUTTON_3) return KeyEvent.KEYCODE_DPAD_CENTER;
        return key;
    }

    static KeyEvent translate(Context base, KeyEvent source) {
        // Maps menu actions to navigation keys, preserving the event
        // timestamps and repeat/meta data. The pad layout decides which of
        // actions 0 and 1 confirms; the other (or action 8) goes back.
        Context context = new ContextWrapper(base);
        // Computed first so every path that produces no translation of its own can fall back to
        // the device remap result.
        KeyEvent automatic = translate(source);
        if (ControllerProfiles.pad(source.getDevice())
                || Controllers.hasManual(context, source.getDevice())
                || ControllerProfiles.resolve(context, source.getDevice()) != null) {
            int action = Controllers.actionAny(context, source, false);
            // With a pad profile, action 1 confirms and action 0 goes back; otherwise 0 confirms
            // and 1 goes back. For example, confirm = 1 and action = 0 gives 0 == (1 ^ 1), so
            // KEYCODE_BACK.
            int confirm = ControllerProfiles.pad(source.getDevice()) ? 1 : 0;
            int translated = action == confirm ? KeyEvent.KEYCODE_DPAD_CENTER
                    : action == (confirm ^ 1) || action == 8
                    ? KeyEvent.KEYCODE_BACK : action == 4
                    ? KeyEvent.KEYCODE_DPAD_RIGHT : action == 5
                    ? KeyEvent.KEYCODE_DPAD_LEFT : action == 6
                    ? KeyEvent.KEYCODE_DPAD_UP : action == 7
                    ? KeyEvent.KEYCODE_DPAD_DOWN : -1;
            if (translated < 0) {
                // An unmapped negative action keeps the device remap when the layout is not a pad,
                // or when the device has no manual binding and the remap really changed the event;
                // any other unmapped action, such as 2, becomes KEYCODE_UNKNOWN.
                if (action < 0 && (confirm == 0
                        || !ControllerBindings.manual(context, ControllerBindings.id(source.getDevice()))
                        && automatic != source)) return automatic;
                translated = KeyEvent.KEYCODE_UNKNOWN;
            }
            // If the chosen code equals the source's, execution falls through and returns the
            // device remap result instead of a copy.
            if (translated != source.getKeyCode()) return new KeyEvent(source.getDownTime(),
                    source.getEventTime(), source.getAction(), translated, source.getRepeatCount(),
                    source.getMetaState(), source.getDeviceId(), source.getScanCode(),
                    source.getFlags(), source.getSource());
        }
        return automatic;
    }

    static KeyEvent translate(KeyEvent event) {
        InputDevice device = event.getDevice();
        // Without an InputDevice there is no vendor, product or name to match, so the event passes
        // through unchanged.
        if (device == null) return event;
        int vendor = device.getVendorId();
        int product = device.getProductId();
        int mapped = translate(vendor, product, device.getName(), event.getKeyCode());
        // Returns the same instance when nothing changes, which lets the Context overload detect a
        // remap by reference comparison.
        return mapped == event.getKeyCode() ? event : new KeyEvent(event.getDownTime(),
                event.getEventTime(), event.getAction(), mapped, event.getRepeatCount(),
                event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                event.getFlags(), event.getSource());
    }
}
