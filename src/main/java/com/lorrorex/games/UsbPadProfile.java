/*
 * Builds, stores and applies a controller's button, hat and axis mapping with per-axis
 * calibration. load starts from the defaults plus UsbOriginalProfiles, then takes the first valid
 * JSON saved under the game, system or device-wide key. save and restore touch only the most
 * specific current scope. map turns each TomateReport into a button bitmask and six normalized
 * axis values from the public fields, so edits to those arrays change what map produces.
 */
package com.lorrorex.games;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-controller USB mapping plus independent stick calibration. */
public final class UsbPadProfile {
    /**
     * actions is indexed by report button position and holds an output bit number, with -1 meaning
     * unmapped. axes is indexed by output slot and names the raw report axis to read.
     */
    public int[] actions = TomateReport.DEFAULT_ACTIONS.clone(), axes = {0, 1, 2, 3, 4, 5};
    /**
     * Output bit numbers for hat up, right, down and left. The defaults set bits 0x40, 0x10, 0x80
     * and 0x20, which are the same bits the stick d-pad in map sets.
     */
    public int[] hatActions = {6, 4, 7, 5};
    public final boolean[] invert = new boolean[6];
    public final float[] minimum = {0, 0, 0, 0, 0, 0};
    public final float[] center = {128, 128, 128, 128, 0, 0};
    public final float[] maximum = {255, 255, 255, 255, 255, 255};
    public String name = "", original = "";
    public float deadzone = .20f; public int player = 1;
    public boolean stickDpad = true; public String inherited = "Backup ShanWan + captura física";

    /**
     * Player 2 is chosen when the identity contains ":if1" or ends with ":channel2", otherwise
     * player 1. Any "hid:" identity then overrides a known native profile with 32 unmapped
     * actions, player 1 and no stick d-pad, so its buttons do nothing until mapped.
     */
    private static UsbPadProfile defaults(String identity) {
        UsbPadProfile profile = new UsbPadProfile();
        profile.player = identity.contains(":if1") || identity.endsWith(":channel2") ? 2 : 1;
        NativeControllerProfiles.Profile known = NativeControllerProfiles.forIdentity(identity);
        if (known != null) {
            profile.actions = known.actions();
            profile.name = known.title;
            profile.original = known.revision;
            profile.inherited = known.origin;
        }
        if (identity.startsWith("hid:")) {
            profile.actions = new int[32];
            Arrays.fill(profile.actions, -1);
            profile.player = 1;
            profile.stickDpad = false;
            profile.inherited = "HID generico - sem associacao automatica de botoes";
        }
        return profile;
    }

    public static String key(String identity, String scope) {
        return "usb-pad-v1:" + identity + scope;
    }

    public static String scope(Context context) {
        String[] pair = Controllers.currentScope(context); // system, game
        // A game scope wins over a system scope. With neither, the empty device-wide scope is
        // used, and save and restore then target it.
        return !pair[1].isEmpty() ? ":game:" + pair[1] : !pair[0].isEmpty() ? ":system:" + pair[0] : "";
    }

    public static UsbPadProfile load(Context context, String identity) {
        UsbPadProfile profile = defaults(identity);
        UsbOriginalProfiles.apply(context, identity, profile);
        String[] pair = Controllers.currentScope(context);
        // Scopes are searched from most to least specific. Missing ones are null and skipped, and
        // the first scope that parses and validates ends the search.
        String[] scopes = {pair[1].isEmpty() ? null : ":game:" + pair[1],
                pair[0].isEmpty() ? null : ":system:" + pair[0], ""};
        for (String scope : scopes) {
            if (scope == null) continue;
            String value = Store.prefs(context).getString(key(identity, scope), "");
            if (value.isEmpty()) continue;
        try {
            JSONObject object = new JSONObject(value);
            // The length test groups as (actions mismatch and not the HID exception) or a wrong
            // axes or invert length. A "hid:" identity accepts a 12-entry actions array, which
            // overwrites only the first 12 of its 32 slots and leaves the rest at -1.
            JSONArray actions = object.getJSONArray("actions"), axes = object.getJSONArray("axes"),
                    invert = object.getJSONArray("invert");
            // Incompatible layouts are skipped without resetting the profile
            if (actions.length() != profile.actions.length &&
                    !(identity.startsWith("hid:") && actions.length() == 12)
                    || axes.length() != 6 || invert.length() != 6) {
                continue;
            }
            for (int i = 0; i < actions.length(); i++) {
                int action = actions.getInt(i);
                // Accepted actions are -1 or 0 to 19, excluding 15, 16 and 17. Any other value
                // abandons this scope through the catch.
                if (action < -1 || action > 19 || action >= 15 &&
                        action <= 17)
                    throw new JSONException("Ação inválida");
                profile.actions[i] = action;
            }
            for (int i = 0; i < axes.length(); i++) {
                int raw = axes.getInt(i);
                // Output slots 0-3 may only name raw axes 0-3, and slots 4-5 only raw axes 4 or 5,
                // so sticks and triggers never swap.
                if (raw < (i < 4 ? 0 : 4) || raw > (i < 4 ? 3 : 5))
                    throw new JSONException("Eixo inválido");
                profile.axes[i] = raw;
                profile.invert[i] = invert.getBoolean(i);
            }
            profile.player = object.getInt("player");
            profile.deadzone = (float) object.getDouble("deadzone");
            if (profile.player < 1 || profile.player > 4 || profile.deadzone < 0 ||
                    profile.deadzone > 0.75f)
                throw new JSONException("Perfil inválido");
            JSONArray minimum = object.optJSONArray("minimum"), neutral = object.optJSONArray("center"),
                    maximum = object.optJSONArray("maximum");
            // Calibration is optional but all-or-nothing. Each axis needs finite values with 0 <=
            // minimum < maximum <= 255, and stick axes 0-3 also need center strictly inside; for
            // example 0, 128, 255 passes, while a center of 255 fails.
            if (minimum != null || neutral != null || maximum != null) {
                if (minimum == null || neutral == null || maximum == null || minimum.length() != 6 ||
                        neutral.length() != 6 || maximum.length() != 6)
                    throw new JSONException("Calibracao incompleta");
                for (int i = 0; i < 6; i++) {
                    profile.minimum[i] = (float) minimum.getDouble(i);
                    profile.center[i] = (float) neutral.getDouble(i);
                    profile.maximum[i] = (float) maximum.getDouble(i);
                    if (!Float.isFinite(profile.minimum[i]) || !Float.isFinite(profile.center[i]) ||
                            !Float.isFinite(profile.maximum[i]) || profile.minimum[i] < 0 ||
                            profile.maximum[i] > 255 || profile.maximum[i] <= profile.minimum[i] ||
                            i < 4 && (profile.center[i] <= profile.minimum[i] ||
                            profile.center[i] >= profile.maximum[i])) throw new JSONException("Calibracao invalida");
                }
            }
            profile.name = object.optString("name");
            JSONArray hats = object.optJSONArray("hat_actions");
            if (hats != null) {
                if (hats.length() != 4) throw new JSONException("Hat inválido");
                for (int i = 0; i < 4; i++) {
                    int action = hats.getInt(i);
                    if (action < 4 || action > 7) throw new JSONException("Direção inválida");
                    profile.hatActions[i] = action;
                }
            }
            profile.stickDpad = object.optBoolean("stick_dpad", true);
            profile.inherited = scope.isEmpty() ? "Manual deste dispositivo" :
                    scope.startsWith(":game:") ? "Manual deste jogo" : "Manual deste console";
            return profile;
        } catch (JSONException error) {
            Log.w("LorroRexUsb", "Perfil USB inválido: " + scope);
            // Fields may already be partly overwritten, so the profile is rebuilt from the
            // defaults before the next, less specific scope is tried. If no scope is valid, the
            // defaults are returned.
            profile = defaults(identity);
            UsbOriginalProfiles.apply(context, identity, profile);
        }
        }
        return profile;
    }

    public void save(Context context, String identity) throws JSONException {
        JSONObject object = new JSONObject().put("name", name).put("identity", identity)
                .put("original", original).put("hat_actions", new JSONArray(hatActions))
                .put("actions", new JSONArray(actions))
                .put("axes", new JSONArray(axes)).put("invert", new JSONArray(invert))
                .put("player", player).put("deadzone", deadzone)
                .put("stick_dpad", stickDpad)
                .put("minimum", new JSONArray(minimum))
                .put("center", new JSONArray(center)).put("maximum", new JSONArray(maximum));
        // commit is synchronous, so a failed write reaches the caller as a JSONException.
        if (!Store.prefs(context).edit().putString(key(identity, scope(context)),
                object.toString()).commit()) throw new JSONException("Falha ao gravar perfil");
    }

    public static void restore(Context context, String identity) {
        // Only the current scope's entry is removed, so the next load falls back to a less
        // specific saved scope or to the defaults. apply writes asynchronously.
        Store.prefs(context).edit().remove(key(identity, scope(context))).apply();
    }

    /**
     * axisOutput must have at least six slots. For example, actions[2] = 3 with report button 2
     * pressed sets bit 8 of the result.
     */
    public int map(TomateReport report, short[] axisOutput) {
        int buttons = 0, hat = TomateReport.hatMask(report.hat);
        int[] hatMasks = {64, 16, 128, 32}; // up, right, down, left bits
        for (int i = 0; i < 4; i++) if ((hat & hatMasks[i]) != 0) buttons |= 1 << hatActions[i];
        // In HID mode button i is bit i of the report; otherwise its bit position comes from
        // TomateReport.BITS[i].
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] >= 0 && (report.buttons & (report.hidButtons ? 1 << i :
                    TomateReport.BITS[i])) != 0) buttons |= 1 << actions[i];
        }
        // Calibration follows the raw axis chosen by axes[i], while invert and the trigger flag
        // follow the output slot. Remapping an axis therefore carries its calibration with it.
        for (int i = 0; i < 6; i++)
            axisOutput[i] = AxisCalibration.normalize(report.raw[axes[i]], minimum[axes[i]],
                    center[axes[i]], maximum[axes[i]],
                    deadzone, i >= 4, invert[i]);
        // The stick d-pad ORs onto any hat bits. X above 16384 sets 0x10, X below -16384 sets
        // 0x20, Y below -16384 sets 0x40, and Y above 16384 sets 0x80.
        if (stickDpad) {
            if (axisOutput[0] > 16384) buttons |= 0x10;
            if (axisOutput[0] < -16384) buttons |= 0x20;
            if (axisOutput[1] < -16384) buttons |= 0x40;
            if (axisOutput[1] > 16384) buttons |= 0x80;
        }
        return buttons;
    }
}
