/*
 * Action numbers shared by every input path (ACTIONS, bit 1 << action in every mask), the mapping
 * scope (device-wide, a console or one game), and the Android key layer: a catalogue profile when
 * one is active, else the manual keys saved for the device in the scope chain, else the defaults.
 */
package com.lorrorex.games;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

final class Controllers {
    static final String[] ACTIONS = {"A (○)", "B (×)", "Select", "Start", "Direita", "Esquerda",
            "Cima", "Baixo", "Menu", "X (△)", "Y (□)", "L", "R", "L2", "R2", "Salvar slot 1",
            "Carregar slot 1", "Salvar e sair", "L3", "R3"};

    /** Android keycode per action; -1 leaves the action unbound. */
    private static final int[] DEFAULTS = {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, -1, -1, -1,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR};

    private static volatile String[] scope = {"", ""};

    /** Stable per model: identical units share it and it never holds the runtime id. */
    static String key(InputDevice d) {
        if (d == null) return "keyboard";
        String descriptor = d.getDescriptor();
        return d.getVendorId() + ":" + d.getProductId() + ":" + (descriptor == null
                || descriptor.isEmpty() ? ControllerProfiles.normalized(d.getName()) : descriptor);
    }

    /** Sets the scope that mappings are read from and saved to; null means none. */
    static void scope(Context c, String system, String game) {
        scope = new String[]{system == null ? "" : system, game == null ? "" : game};
    }

    /** {system, game}, "" where unset. */
    static String[] currentScope(Context c) {
        return scope.clone();
    }

    /** Suffix of the most specific scope, in the form AxisSettings and UsbPadProfile read. */
    static String scopeKey(Context c) {
        return UsbPadProfile.scope(c);
    }

    /** Scope suffixes from the most to the least specific. */
    static String[] scopeChain(Context c) {
        String[] pair = currentScope(c);
        return new String[]{pair[1].isEmpty() ? null : ":game:" + pair[1],
                pair[0].isEmpty() ? null : ":system:" + pair[0], ""};
    }

    /** True when another connected device shares this one's key. */
    static boolean ambiguous(InputDevice d) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice other = InputDevice.getDevice(id);
            if (other != null && other.getId() != d.getId() && key(other).equals(key(d))) return true;
        }
        return false;
    }

    private static String manualKey(InputDevice d) {
        return "controller-keys:" + key(d);
    }

    /** The manual keys of the most specific scope that has them, or null. */
    private static int[] manual(Context c, InputDevice d) {
        for (String suffix : scopeChain(c)) {
            if (suffix == null) continue;
            String value = Store.prefs(c).getString(manualKey(d) + suffix, "");
            if (value.isEmpty()) continue;
            try {
                JSONArray keys = new JSONArray(value);
                int[] out = defaults();
                for (int i = 0; i < out.length && i < keys.length(); i++) out[i] = keys.getInt(i);
                return out;
            } catch (Exception unreadable) {
                // A damaged entry is skipped, as UsbPadProfile skips one.
            }
        }
        return null;
    }

    static boolean hasManual(Context c, InputDevice d) {
        return d != null && manual(c, d) != null;
    }

    /** Saves edited keys for the device in the current scope. */
    static void saveManual(Context c, InputDevice d, int[] keys) {
        Store.prefs(c).edit().putString(manualKey(d) + scopeKey(c), java.util.Arrays.toString(keys)).commit();
        ControllerProfiles.changed(d);
    }

    static void clearManualScope(Context c, InputDevice d) {
        Store.prefs(c).edit().remove(manualKey(d) + scopeKey(c)).commit();
        ControllerProfiles.changed(d);
    }

    static int[] defaults() {
        return DEFAULTS.clone();
    }

    /** The keys editing starts from when no profile is active: manual keys, else defaults. */
    static int[] defaultKeys(Context c, InputDevice d) {
        int[] keys = d == null ? null : manual(c, d);
        return keys == null ? defaults() : keys;
    }

    /**
     * The action a key stands for, or -1. An active profile decides first; then the manual or
     * default keys, with the captured pad's face buttons during SNES and libretro play.
     */
    static int actionAny(Context c, KeyEvent e, boolean gameplay) {
        int action = ControllerProfiles.keyAction(c, e);
        if (action >= 0) return action;
        int[] keys = defaultKeys(c, e.getDevice());
        if (gameplay && CapturedAndroidPad.matches(e.getDevice())) keys = CapturedAndroidPad.gameplay(keys);
        for (int i = 0; i < keys.length; i++) if (keys[i] == e.getKeyCode()) return i;
        return -1;
    }

    /** Digital actions from motion: the profile's axis bindings, else the hat and left stick. */
    static int axesAny(Context c, MotionEvent e) {
        int mask = ControllerProfiles.motion(c, e);
        if (mask >= 0) return mask;
        mask = 0;
        float x = e.getAxisValue(MotionEvent.AXIS_HAT_X), y = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (Math.abs(x) < .5f) x = e.getAxisValue(MotionEvent.AXIS_X);
        if (Math.abs(y) < .5f) y = e.getAxisValue(MotionEvent.AXIS_Y);
        if (x > .5f) mask |= 0x10;
        if (x < -.5f) mask |= 0x20;
        if (y < -.5f) mask |= 0x40;
        if (y > .5f) mask |= 0x80;
        return mask;
    }

    /** The device's settings as callers read them: "player" is its default port. */
    static JSONObject profile(Context c, InputDevice d) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("player", legacyPlayer(c, d));
        } catch (org.json.JSONException impossible) {
            // A plain int under a plain key.
        }
        return profile;
    }

    /** The port a device takes until one is saved for it in PlayerPorts: player 1. */
    static int legacyPlayer(Context c, InputDevice d) {
        return 1;
    }

    /** The libretro keyboard index of a computer key, or -1. */
    static int retroKey(KeyEvent e) {
        int code = e.getKeyCode();
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return 'a' + code - KeyEvent.KEYCODE_A;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return '0' + code - KeyEvent.KEYCODE_0;
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) return 282 + code - KeyEvent.KEYCODE_F1;
        switch (code) {
            case KeyEvent.KEYCODE_DEL: return 8;
            case KeyEvent.KEYCODE_TAB: return 9;
            case KeyEvent.KEYCODE_ENTER: return 13;
            case KeyEvent.KEYCODE_ESCAPE: return 27;
            case KeyEvent.KEYCODE_SPACE: return 32;
            case KeyEvent.KEYCODE_APOSTROPHE: return 39;
            case KeyEvent.KEYCODE_COMMA: return 44;
            case KeyEvent.KEYCODE_MINUS: return 45;
            case KeyEvent.KEYCODE_PERIOD: return 46;
            case KeyEvent.KEYCODE_SLASH: return 47;
            case KeyEvent.KEYCODE_SEMICOLON: return 59;
            case KeyEvent.KEYCODE_EQUALS: return 61;
            case KeyEvent.KEYCODE_LEFT_BRACKET: return 91;
            case KeyEvent.KEYCODE_BACKSLASH: return 92;
            case KeyEvent.KEYCODE_RIGHT_BRACKET: return 93;
            case KeyEvent.KEYCODE_GRAVE: return 96;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 127;
            case KeyEvent.KEYCODE_DPAD_UP: return 273;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 274;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 275;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 276;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 303;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 304;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 305;
            case KeyEvent.KEYCODE_CTRL_LEFT: return 306;
            case KeyEvent.KEYCODE_ALT_RIGHT: return 307;
            case KeyEvent.KEYCODE_ALT_LEFT: return 308;
            default: return -1;
        }
    }

    private Controllers() {}
}
