/*
 * Returns a copy of a game row with light-mode engine options taken from a bundled JSON registry
 * keyed by engine. Base light options are merged with scoped overrides that match the device's
 * first ABI and the row's system. Only options the player has not already set are then added. The
 * output also records the added options, a presentation divisor and a reason text.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-engine light-mode options loaded from the bundled registry. */
final class PerformancePolicy {
    private static JSONObject registry;

    /**
     * Parses the asset once and caches its "engines" object in a static field; synchronized so
     * concurrent first calls do not parse it twice. If reading fails, the cache stays null and the
     * next call tries again.
     */
    static synchronized JSONObject entries(Context context) throws Exception {
        if (registry == null) {
            try (InputStream input = context.getAssets().open("engine-performance.json");
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096]; int count;
                while ((count = input.read(data)) != -1) buffer.write(data, 0, count);
                registry = new JSONObject(buffer.toString("UTF-8")).getJSONObject("engines");
            }
        }
        return registry;
    }

    /**
     * This overload takes the light flag from LocalPerformance for the row's id instead of from
     * the caller.
     */
    static JSONObject apply(Context context, JSONObject row) throws Exception {
        return apply(context, row, LocalPerformance.enabled(context, row.getString("id")));
    }

    static JSONObject apply(Context context, JSONObject row, boolean light) throws Exception {
        // Copying through a string keeps the caller's row and its engine_options unchanged.
        JSONObject output = new JSONObject(row.toString());
        JSONObject registryEngine = entries(context).optJSONObject(row.getString("engine"));
        JSONObject preferences = row.optJSONObject("engine_options");
        JSONObject options = preferences == null ? new JSONObject()
                : new JSONObject(preferences.toString());
        JSONObject added = new JSONObject();
        if (light && registryEngine != null) {
            JSONObject light_options = new JSONObject(registryEngine.getJSONObject("light_options").toString());
            JSONArray scoped = registryEngine.optJSONArray("light_scoped_options");
            if (scoped != null) for (int i = 0; i < scoped.length(); i++) {
                JSONObject scope = scoped.getJSONObject(i);
                // Only SUPPORTED_ABIS[0] is compared. Scoped values replace base light options of
                // the same name.
                if (contains(scope.getJSONArray("abis"), Build.SUPPORTED_ABIS[0])
                        && contains(scope.getJSONArray("systems"), row.optString("system"))) {
                    JSONObject values = scope.getJSONObject("options");
                    Iterator<String> names = values.keys();
                    while (names.hasNext()) { String name = names.next();
                        light_options.put(name, values.get(name)); }
                }
            }
            Iterator<String> names = light_options.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Do not contradict the player's aspect ratio or override options already set.
                boolean wide = options.optString("mupen64plus-aspect", "4:3").startsWith("16:9");
                if (name.equals("mupen64plus-43screensize") && wide
                        || name.equals("mupen64plus-169screensize") && !wide) continue;
                // An option already in engine_options keeps the player's value and does not appear
                // in added.
                if (!options.has(name)) {
                    options.put(name, light_options.get(name));
                    added.put(name, light_options.get(name));
                }
            }
        }
        // An empty options object is not written, so the row then has no engine_options.
        if (options.length() > 0) output.put("engine_options", options);
        // Presentation divisor is clamped to 1..2 and only used in light mode for a known engine.
        output.put("performance_presentation_divisor",
                light && registryEngine != null ? Math.max(1, Math.min(2,
                        registryEngine.optInt("light_host_presentation_divisor", 1))) : 1);
        output.put("performance_light", light).put("performance_added", added)
                .put("performance_reason", registryEngine == null
                        ? "Motor não auditado: somente política comum; sem opção nativa presumida."
                        : registryEngine.getString("reason"));
        return output;
    }

    private static boolean contains(JSONArray values, String expected) {
        for (int i = 0; i < values.length(); i++) if (expected.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * True when any listed option is exactly "auto", or the neogeo option is exactly "Auto" with a
     * capital letter.
     */
    static boolean adaptive(JSONObject options) {
        if (options == null) return false;
        String[] adaptive = { "lorrorex-cps2-frameskip", "lorrorex-cps3-frameskip",
                "genesis_plus_gx_frameskip", "handy_frameskip", "mame2000-frameskip",
                "mame2003-plus_frameskip", "pce_fast_frameskip", "wswan_frameskip",
                "pcsx_rearmed_frameskip_type", "picodrive_frameskip",
                "snes9x2002_frameskip", "snes9x_2005_frameskip" };
        for (String key : adaptive) if ("auto".equals(options.optString(key))) return true;
        return "Auto".equals(options.optString("fbalpha2012_neogeo_frameskip"));
    }
}
