/*
 * Sets a stored original action mapping on a pad profile, but only for one device key prefix. It
 * also requires that every listed id has a stored original with the android backend, binds each of
 * the twelve captured key codes to exactly one action, and equals TomateReport.DEFAULT_ACTIONS.
 * Any failed check returns and leaves the profile untouched.
 */
package com.lorrorex.games;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Profils d'origine capturés pour une manette USB précise. */
final class UsbOriginalProfiles {
    static final String[] IDS = {
            "31d71cd769b46c2e", "07d5a651d83b897d"};

    // Touches Android capturées, une par bouton de la manette.
    static final int[] CAPTURED_ANDROID_KEYS = {96, 97, 99, 100, 102, 103, 104, 105, 109, 108, 106, 107};

    /** N'applique le profil d'origine que si toutes les variantes
     *  concordent avec les actions par défaut. */
    static void apply(Context context, String key, UsbPadProfile profile) {
        // Any key without this prefix returns with no changes.
        if (!key.startsWith("20bc:5500:" + TomateReport.DESCRIPTOR_SHA + ":if")) return;
        int[] result = null;
        StringBuilder revisions = new StringBuilder();
        for (String id : IDS) {
            JSONObject original = ControllerProfiles.original(context, id);
            if (original == null || !"android".equals(original.optString("backend"))) return;
            // Chaque fichier doit couvrir toute la manette sans doublon,
            // et tous doivent décrire exactement les mêmes cibles.
            int[] mapping = new int[12];
            Arrays.fill(mapping, -1);
            JSONObject bindings = original.optJSONObject("bindings");
            // For each button, every action's source list is searched for that button's captured
            // key code. A second match returns, and the action name is parsed as an integer. If
            // button 0's code appears under action "3", mapping[0] becomes 3.
            for (int button = 0; button < 12; button++) {
                Iterator<String> targets = bindings.keys();
                while (targets.hasNext()) {
                    String action = targets.next();
                    JSONArray sources = bindings.optJSONArray(action);
                    for (int i = 0; i < sources.length(); i++) {
                        if (sources.optJSONObject(i).optInt("key", -1)
                                == CAPTURED_ANDROID_KEYS[button]) {
                            if (mapping[button] != -1) return;
                            mapping[button] = Integer.parseInt(action);
                        }
                    }
                }
            }
            // A single mismatching id rejects the whole profile.
            if (!Arrays.equals(mapping, TomateReport.DEFAULT_ACTIONS)
                    || (result != null && !Arrays.equals(result, mapping))) return;
            if (revisions.length() > 0) revisions.append("; ");
            revisions.append(id).append("@")
                    .append(original.optString("revision"));
            result = mapping;
        }
        // Assigned only after every id has passed, together with the semicolon-separated
        // id@revision list.
        profile.actions = result;
        profile.original = revisions.toString();
        profile.inherited = "Original ShanWan · duas variantes equivalentes · tradução capturada";
    }
}
