/*
 * Builds a per-game "hd" configuration from device facts and stored preferences. apply reads total
 * memory, the low-RAM flag and the GL ES version, asks HdDeviceEvidence whether a 2× internal
 * resolution is allowed, and vetoes that for the pcsx_rearmed engine off ARM ABIs. recipe then
 * works on a copy of the game JSON, merges engine options without overwriting ones already
 * present, and records what it added and why. profile separately resolves a graphics profile name
 * through a chain of preference fallbacks.
 */
package com.lorrorex.games;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONObject;

final class HdPolicy {
    static String key(String id) {
        return "graphics-profile:" + id;
    }

    /**
     * Resolves in order: a non-empty per-game profile string, then the per-game boolean under
     * LocalPerformance.key (true gives "light", false gives "original"), then the global
     * "performance_mode", defaulting to "original"; an empty stored string counts as unset.
     */
    static String profile(Context c, String id) {
        String g = Store.prefs(c).getString(key(id), "");
        if (!g.isEmpty()) return g;
        if (Store.prefs(c).contains(LocalPerformance.key(id)))
            return Store.prefs(c).getBoolean(LocalPerformance.key(id), false) ? "light" : "original";
        return Store.prefs(c).getString("performance_mode", "original");
    }

    static JSONObject apply(Context context, JSONObject game) throws Exception {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); manager.getMemoryInfo(memory);
        boolean evidence = HdDeviceEvidence.allows2x(context, game.optString("engine"),
                memory.totalMem, manager.isLowRamDevice(), manager.getDeviceConfigurationInfo().reqGlEsVersion);
        // This ABI check runs after HdDeviceEvidence, so it can only turn evidence off, never on.
        if ("pcsx_rearmed-7b0e8f8".equals(game.optString("engine")) && !EngineRegistry.runtimeAbi().startsWith("arm"))
            evidence = false;
        // The reduced flag is stored per game under "hd-reduced:" plus the id and defaults to
        // false when absent.
        JSONObject accepted = recipe(game, evidence,
                Store.prefs(context).getBoolean("hd-reduced:" + game.getString("id"), false));
        // hd_gpu_validated is computed independently of evidence and does not influence the
        // recipe; version 3 tags which policy produced the result.
        return accepted.put("hd_device_evidence", evidence)
                .put("hd_gpu_validated", HdDeviceEvidence.allowsPresentation(context, game,
                        memory.totalMem, manager.getDeviceConfigurationInfo().reqGlEsVersion))
                .put("hd_memory_bytes", memory.totalMem).put("hd_policy_version", 3);
    }

    static JSONObject recipe(JSONObject game, boolean strong, boolean reduced)
            throws Exception {
        // Copying through toString leaves the caller's game, including its nested engine_options,
        // unmodified.
        JSONObject result = new JSONObject(game.toString());
        JSONObject options = result.optJSONObject("engine_options");
        options = options == null ? new JSONObject() : new JSONObject(options.toString());
        JSONObject added = new JSONObject();
        String engine = result.optString("engine");
        String reason;
        // Only the strong and not-reduced PS1 case adds an option; otherwise PS1 falls through to
        // the generic branch with nothing added.
        if (strong && !reduced && "pcsx_rearmed-7b0e8f8".equals(engine)) {
            add(options, added, "pcsx_rearmed_neon_enhancement_enable", "enabled");
            reason = "PS1: solicita resolução NEON 2× quando a opção existe no core; sem PGXP/3×/4×";
        } else if ("mupen64plus_next-15bada8".equals(engine)) {
            // A missing rdp-plugin option counts as gliden64, so the 2× factor is requested unless
            // another plugin is set explicitly.
            if (strong && !reduced && "gliden64".equals(options.optString("mupen64plus-rdp-plugin", "gliden64")))
                add(options, added, "mupen64plus-EnableNativeResFactor", "2");
            // wide is read before the 4:3 default below, and add never overwrites, so an explicit
            // "16:9" aspect survives; e.g. 16:9 with strong and not reduced sets 169screensize to
            // 960x540, while no aspect with strong false sets 43screensize to 320x240.
            boolean wide = options.optString("mupen64plus-aspect", "4:3").startsWith("16:9");
            add(options, added, wide ? "mupen64plus-169screensize" : "mupen64plus-43screensize",
                    strong && !reduced ? wide ? "960x540" : "640x480" : wide ? "640x360" : "320x240");
            add(options, added, "mupen64plus-aspect", "4:3");
            add(options, added, "mupen64plus-BilinearMode", "standard");
            reason = strong && !reduced ? "N64: receita validada solicita fator interno 2× em GLideN64; resolução de saída independente. Opções explícitas preservadas."
                    : "N64: sem evidência para elevar a resolução interna neste aparelho e núcleo; saída segura com filtro. Opções explícitas preservadas.";
        } else reason = "Suavização de apresentação; resolução nativa preservada";
        // hd_enabled is always true here; hd_filter is simply the inverse of reduced.
        return result.put("engine_options", options).put("hd_enabled", true)
                .put("hd_filter", !reduced).put("hd_reduced", reduced).put("hd_capable", strong)
                .put("performance_added", added).put("performance_reason", reason)
                .put("performance_profile", "hd");
    }

    // Only sets options the game has not already set explicitly.
    private static void add(JSONObject options, JSONObject added, String key, String value)
            throws Exception {
        // added receives exactly the keys written here, so performance_added never lists options
        // the game already carried.
        if (!options.has(key)) { options.put(key, value); added.put(key, value); }
    }
}
