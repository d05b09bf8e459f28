/*
 * The binding layer of physical inputs. A USB pad's physical keys are "b:<button>" and
 * "h:<0..3>" (hat up, right, down, left); its base comes from the saved UsbPadProfile and a
 * manual layer per scope (corrections confirmed in the checklist) goes on top. Android pads get
 * their analog axes here: manual axes first, else the standard axes.
 */
package com.lorrorex.games;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ControllerBindings {
    private static final int[] HAT_BITS = {64, 16, 128, 32}; // up, right, down, left

    /** Binding id of an Android device; USB ids are "usb:" + identity. */
    static String id(InputDevice d) {
        return "android:" + Controllers.key(d);
    }

    private static String layer(String id) {
        return "controller-bindings:" + id;
    }

    static boolean manual(Context c, String id) {
        for (String suffix : Controllers.scopeChain(c))
            if (suffix != null && Store.prefs(c).contains(layer(id) + suffix)) return true;
        return false;
    }

    /** Saves one physical key's action in the manual layer of the current scope. */
    static void bind(Context c, String id, String physical, int action) throws Exception {
        String key = layer(id) + Controllers.scopeKey(c);
        JSONObject layer = new JSONObject(Store.prefs(c).getString(key, "{}")).put(physical, action);
        Store.prefs(c).edit().putString(key, layer.toString()).commit();
    }

    static Map<String, Integer> usbBase(Context c, String identity) {
        UsbPadProfile profile = UsbPadProfile.load(c, identity);
        Map<String, Integer> base = new LinkedHashMap<>();
        for (int i = 0; i < profile.actions.length; i++) base.put("b:" + i, profile.actions[i]);
        for (int i = 0; i < 4; i++) base.put("h:" + i, profile.hatActions[i]);
        String[] chain = Controllers.scopeChain(c);
        // The least specific layer first, so a more specific one overrides it.
        for (int s = chain.length - 1; s >= 0; s--) {
            if (chain[s] == null) continue;
            try {
                JSONObject layer = new JSONObject(Store.prefs(c).getString(layer("usb:" + identity) + chain[s], "{}"));
                for (Iterator<String> keys = layer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    base.put(key, layer.getInt(key));
                }
            } catch (Exception unreadable) {
                // A damaged layer adds nothing.
            }
        }
        return base;
    }

    /** The physical keys held in a raw report: button i by TomateReport.BITS, or bit i for HID. */
    static Set<String> usb(String id, int rawButtons, int hat, int[] raw, UsbPadProfile profile) {
        Set<String> pressed = new HashSet<>();
        boolean hid = id.startsWith("hid:");
        for (int i = 0; i < profile.actions.length; i++) {
            int bit = hid ? 1 << i : i < TomateReport.BITS.length ? TomateReport.BITS[i] : 0;
            if ((rawButtons & bit) != 0) pressed.add("b:" + i);
        }
        int hatMask = TomateReport.hatMask(hat);
        for (int i = 0; i < 4; i++) if ((hatMask & HAT_BITS[i]) != 0) pressed.add("h:" + i);
        return pressed;
    }

    static int mask(Map<String, Integer> base, Set<String> pressed, short[] axes) {
        int mask = 0;
        for (String key : pressed) {
            Integer action = base.get(key);
            if (action != null && action >= 0) mask |= 1 << action;
        }
        return mask;
    }

    /** The six axes from the raw report with the profile's calibration. */
    static void usbAnalog(Map<String, Integer> base, int[] raw, UsbPadProfile p, short[] out) {
        for (int i = 0; i < 6; i++)
            out[i] = AxisCalibration.normalize(raw[p.axes[i]], p.minimum[p.axes[i]],
                    p.center[p.axes[i]], p.maximum[p.axes[i]], p.deadzone, i >= 4, p.invert[i]);
    }

    static String label(int action) {
        return action >= 0 && action < Controllers.ACTIONS.length ? Controllers.ACTIONS[action] : "Nenhuma";
    }

    /**
     * Before the settings screen saves a profile, the scope's manual corrections go into the draft
     * wherever the draft left the stored value unchanged (an edit made in the draft wins); then the
     * layer goes, so the stored base shows what was saved.
     */
    static void legacyUsbSaved(Context c, String identity, UsbPadProfile stored, UsbPadProfile draft) {
        String key = layer("usb:" + identity) + Controllers.scopeKey(c);
        try {
            JSONObject layer = new JSONObject(Store.prefs(c).getString(key, "{}"));
            for (Iterator<String> keys = layer.keys(); keys.hasNext(); ) {
                String physical = keys.next();
                int i = Integer.parseInt(physical.substring(2));
                int[] from = physical.startsWith("h:") ? stored.hatActions : stored.actions;
                int[] to = physical.startsWith("h:") ? draft.hatActions : draft.actions;
                if (i < to.length && i < from.length && to[i] == from[i]) to[i] = layer.getInt(physical);
            }
        } catch (Exception unreadable) {
            // A damaged layer carries nothing.
        }
        Store.prefs(c).edit().remove(key).commit();
    }

    /** A pad's six axes: manual axes when saved, else the standard sticks and triggers. */
    static short[] analog(Context c, MotionEvent e) {
        short[] manual = AxisSettings.values(c, e);
        if (manual != null) return manual;
        short[] out = new short[6];
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
        if (CapturedAndroidPad.matches(e.getDevice())) {
            axes[4] = CapturedAndroidPad.triggerAxis(0);
            axes[5] = CapturedAndroidPad.triggerAxis(1);
        }
        for (int i = 0; i < 6; i++) {
            InputDevice.MotionRange range = e.getDevice() == null ? null : e.getDevice().getMotionRange(axes[i]);
            if (range == null) continue;
            float min = range.getMin(), max = range.getMax();
            float centre = min < 0 && max > 0 ? 0 : (min + max) / 2f;
            float half = i >= 4 ? max - min : (max - min) / 2f;
            float dead = max > min ? range.getFlat() / half : 0;
            out[i] = AxisCalibration.normalize(e.getAxisValue(axes[i]), min, centre, max,
                    Math.min(.95f, Math.max(0, dead)), i >= 4, false);
        }
        return out;
    }

    private ControllerBindings() {}
}
