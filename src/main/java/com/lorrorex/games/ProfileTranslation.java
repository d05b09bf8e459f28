/*
 * Adapts stored profile JSON for this device and derives its matching summary. entry builds a
 * ProfileMatch.Entry, counting a profile complete when its issues list is empty and usable when it
 * has any bindings. compatible works on a deep copy: it keeps only bindings the caller's predicate
 * accepts, drops physical signals claimed by several digital codes and removes untranslatable
 * hotkeys, recording every loss in issues so entry then reports the profile as incomplete.
 */
package com.lorrorex.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileTranslation {
    public static ProfileMatch.Entry entry(JSONObject profile) {
        return new ProfileMatch.Entry(profile.optString("id"), profile.optString("name"),
            profile.optInt("vendor"), profile.optInt("product"), profile.optString("backend"),
            profile.optString("signature"), profile.optJSONArray("issues").length() == 0,
            profile.optJSONObject("bindings").length() > 0);
    }

    public static JSONObject compatible(JSONObject source, Predicate<JSONObject> translatable) {
        try {
            // Round-tripping through text gives an independent copy, so the caller's source object
            // is left unchanged.
            JSONObject profile = new JSONObject(source.toString());
            // A missing issues array or section throws JSONException, which is rethrown as
            // IllegalStateException below.
            JSONArray issues = profile.getJSONArray("issues");
            // Other backends keep their issues but lose all bindings and analog mappings, so entry
            // reports them as unusable.
            if (!"android".equals(profile.optString("backend"))) {
                profile.put("bindings", new JSONObject());
                profile.put("analog", new JSONObject());
                return profile;
            }
            for (String section : new String[] {"bindings", "analog"}) {
                JSONObject bindings = profile.getJSONObject(section);
                List<String> codes = new ArrayList<>();
                // Keys are copied first because codes are removed or replaced while walking the
                // object.
                bindings.keys().forEachRemaining(codes::add);
                for (String code : codes) {
                    JSONArray available = bindings.getJSONArray(code), kept = new JSONArray();
                    for (int i = 0; i < available.length(); i++) {
                        JSONObject binding = available.getJSONObject(i);
                        if (translatable.test(binding)) kept.put(binding);
                        else issues.put(section + ":" + code + " indisponível: " + binding);
                    }
                    // A code whose bindings were all rejected is removed rather than left empty.
                    if (kept.length() == 0) bindings.remove(code);
                    else bindings.put(code, kept);
                }
            }
            // Physical signals bound to more than one digital code are dropped everywhere.
            JSONObject digital = profile.getJSONObject("bindings");
            Map<String, String> owner = new HashMap<>();
            Set<String> conflicts = new HashSet<>();
            Iterator<String> keys = digital.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                JSONArray bindings = digital.getJSONArray(code);
                for (int i = 0; i < bindings.length(); i++) {
                    JSONObject binding = bindings.getJSONObject(i);
                    // A signal is "k" plus the key code, or "a" plus axis and sign; example: key
                    // 96 under codes A and B both gives "k96", a conflict, while the same signal
                    // twice under one code is not.
                    String signal = binding.has("key")
                        ? "k" + binding.optInt("key")
                        : "a" + binding.optInt("axis") + ":" + binding.optInt("sign");
                    String previous = owner.put(signal, code);
                    if (previous != null && !previous.equals(code)) conflicts.add(signal);
                }
            }
            // Only digital bindings are checked for conflicts; analog entries stay as filtered
            // above.
            if (!conflicts.isEmpty()) {
                issues.put("Associações físicas conflitantes: " + conflicts);
                List<String> codes = new ArrayList<>();
                digital.keys().forEachRemaining(codes::add);
                for (String code : codes) {
                    JSONArray bindings = digital.getJSONArray(code), kept = new JSONArray();
                    for (int i = 0; i < bindings.length(); i++) {
                        JSONObject binding = bindings.getJSONObject(i);
                        String signal = binding.has("key")
                            ? "k" + binding.optInt("key")
                            : "a" + binding.optInt("axis") + ":" + binding.optInt("sign");
                        if (!conflicts.contains(signal)) kept.put(binding);
                    }
                    if (kept.length() == 0) digital.remove(code);
                    else digital.put(code, kept);
                }
            }
            // Hotkeys are single binding objects; an absent one is skipped, and one the predicate
            // rejects is removed and noted.
            for (String command : new String[] {"hotkey_modifier", "hotkey_menu",
                    "hotkey_save", "hotkey_load"}) {
                JSONObject binding = profile.optJSONObject(command);
                if (binding != null && !translatable.test(binding)) {
                    issues.put(command + " indisponível");
                    profile.remove(command);
                }
            }
            return profile;
        } catch (JSONException error) {
            throw new IllegalStateException("Inventário de perfis inválido", error);
        }
    }
}
