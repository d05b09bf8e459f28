/*
 * Produces the manifest used to launch a game by layering engine policies. DefaultEnginePolicy
 * runs first, then a legacy rewrite for the light profile, then an engine swap backed by a bundled
 * registry asset, then PerformancePolicy, and finally HdPolicy when the game's profile is "hd".
 * The rewrites in this class copy the manifest by serializing and reparsing before changing it.
 * The registry asset is parsed once and kept for the life of the process.
 */
package com.lorrorex.games;

final class LocalPerformance {
    static final String HASH = "ff2e3a9cee0d45ac309bd57a1c11ea97621c7d9e0ec3c79e7b1e75db84958fa4";
    /**
     * Parsed registry, loaded lazily under neoRegistry's lock and never reloaded.
     */
    private static org.json.JSONObject neoVerified;

    static boolean supported(org.json.JSONObject manifest, String referenceHash) {
        return supported(manifest.optString("id"), referenceHash) || family(manifest);
    }

    static boolean supported(String id, String referenceHash) {
        return false;
    }
    static String key(String id) { return "local-light:" + id; }
    /**
     * True only when HdPolicy reports the "light" profile for this id.
     */
    static boolean enabled(android.content.Context context, String id) {
        return "light".equals(HdPolicy.profile(context, id));
    }

    static org.json.JSONObject apply(android.content.Context context,
            org.json.JSONObject manifest, String referenceHash) throws Exception {
        org.json.JSONObject value = apply(context, manifest, referenceHash,
                enabled(context, manifest.getString("id")));
        // HD adjustments are applied last, on top of every other policy.
        return "hd".equals(HdPolicy.profile(context, manifest.getString("id")))
                ? HdPolicy.apply(context, value) : value;
    }

    static org.json.JSONObject apply(android.content.Context context, org.json.JSONObject manifest,
            String referenceHash, boolean enabled) throws Exception {
        org.json.JSONObject value = applyLegacy(context,
                DefaultEnginePolicy.apply(manifest), referenceHash, enabled);
        if ("fbalpha2012-0ce3153".equals(value.optString("engine"))) {
            org.json.JSONObject options = value.optJSONObject("engine_options");
            // The swap happens only when no engine options are set, the registry lists this id,
            // and both its sha256 and entrypoint equal the local values. A registry without a
            // packages object, or a listed entry missing either field, throws JSONException.
            if (options == null || options.length() == 0) {
                org.json.JSONObject neo = neoRegistry(context).getJSONObject("packages");
                org.json.JSONObject registered = neo.optJSONObject(value.optString("id"));
                if (registered != null && referenceHash.equals(registered.getString("sha256"))
                        && value.optString("entrypoint").equals(registered.getString("entrypoint"))) {
                    value = new org.json.JSONObject(value.toString());
                    value.put("engine", "fbalpha2012_neogeo-e092097");
                    value.put("engine_options", new org.json.JSONObject());
                }
            }
        }
        return PerformancePolicy.apply(context, value, enabled);
    }

    private static synchronized org.json.JSONObject neoRegistry(android.content.Context context)
            throws Exception {
        if (neoVerified == null) try (java.io.InputStream input =
                context.getAssets().open("neogeo-light-verified.json");
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the asset through a 4096-byte buffer, then parses it as UTF-8.
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            neoVerified = new org.json.JSONObject(output.toString("UTF-8"));
        }
        return neoVerified;
    }

    static org.json.JSONObject applyLegacy(android.content.Context context,
            org.json.JSONObject manifest, String referenceHash, boolean requested) throws Exception {
        String id = manifest.getString("id");
        // Returns the input unchanged unless it is supported and the rewrite was requested.
        if (!supported(manifest, referenceHash) || !requested) return manifest;
        if (!family(manifest)) {
            String profileEngine = "arc-game-18162".equals(id)
                    ? "fbalpha2012-0ce3153" : "bsnes-mercury-79d7f9d-performance";
            org.json.JSONObject options = manifest.optJSONObject("engine_options");
            // Outside the family case, only a manifest still on the expected profile engine and
            // without options of its own is rewritten. arc-game-18162 expects fbalpha2012-0ce3153;
            // every other id expects the bsnes performance engine.
            if (!profileEngine.equals(manifest.optString("engine")) ||
                    options != null && options.length() > 0) return manifest;
        }
        org.json.JSONObject value = new org.json.JSONObject(manifest.toString());
        // Family manifests keep their engine and existing options and only gain automatic
        // frameskip. The two listed ids move to snes9x2005_plus, and all others move to the
        // fbalpha2012 neogeo engine.
        if (family(manifest)) {
            org.json.JSONObject options = manifest.optJSONObject("engine_options");
            if (options == null) options = new org.json.JSONObject();
            else options = new org.json.JSONObject(options.toString());
            options.put("snes9x_2005_frameskip", "auto");
            value.put("engine_options", options);
        } else if ("smw-usa-local".equals(id) || "arc-game-24170".equals(id)) {
            value.put("engine", "snes9x2005_plus-a79dfe9");
            value.put("engine_options", new org.json.JSONObject()
                    .put("snes9x_2005_frameskip", "auto"));
        } else value.put("engine", "fbalpha2012_neogeo-e092097")
                .put("engine_options", new org.json.JSONObject()
                        .put("fbalpha2012_neogeo_frameskip", "Auto"));
        return value;
    }

    static boolean family(org.json.JSONObject manifest) {
        return false;
    }
}
