/*
 * Gates HD features on a bundled asset of per-device evidence records. A feature is allowed only
 * when some record in the requested scope matches this exact device, ABI, SDK, engine and core
 * binary hash, and the available memory meets the record's minimum. allows2x adds guards that run
 * before the asset is read. allowsPresentation also filters records by the candidate's game id and
 * profile. Any read or parse failure is logged and treated as no match, so every doubt resolves to
 * false.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class HdDeviceEvidence {
    /**
     * Rejects without reading the asset when restricted, when under 1 GiB is available, or when
     * the framebuffer has fewer than 256×512 = 131072 pixels. For example, 320×240 = 76800 gives
     * false. The null candidate skips the game and profile filters.
     */
    static boolean allows2x(Context context, String engine, long availableMemory,
            boolean restricted, int framebufferPixels) {
        if (restricted || availableMemory < 1024L * 1024L * 1024L
                || framebufferPixels < 256 * 512) {
            return false;
        }

        return matches(context, engine, "internal_2x", availableMemory, null);
    }

    static boolean allowsPresentation(Context context, JSONObject candidate,
            long availableMemory, int framebufferPixels) {
        // Same pixel floor as allows2x. Memory is checked only against each record's own minimum.
        return framebufferPixels >= 256 * 512 && matches(context,
                candidate.optString("engine"), "presentation", availableMemory, candidate);
    }

    private static boolean matches(Context context, String engineId, String scope,
            long availableMemory, JSONObject candidate) {
        // The asset is read and parsed again on every call. Nothing is cached.
        try (InputStream input = context.getAssets().open("hd-device-evidence.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];

            for (;;) {
                int length = input.read(buffer);

                if (length == -1) {
                    break;
                }

                output.write(buffer, 0, length);
            }

            // Records are grouped under a top-level key named by the scope. A missing key means no
            // evidence.
            JSONArray records = new JSONObject(output.toString("UTF-8")).optJSONArray(scope);

            if (records == null) {
                return false;
            }

            String abi = EngineRegistry.runtimeAbi();

            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);

                if (candidate != null) {
                    // A record that lists the candidate's id under excluded_games is skipped,
                    // though later records can still match.
                    JSONArray excluded = record.optJSONArray("excluded_games");
                    boolean excludedGame = false;

                    for (int entry = 0; excluded != null && entry < excluded.length(); entry++) {
                        if (candidate.optString("id").equals(excluded.optString(entry))) {
                            excludedGame = true;
                        }
                    }

                    if (excludedGame) {
                        continue;
                    }

                    // When a record has a profile list, the candidate's effective_profile_id, or
                    // profile_id if that is absent, must appear in it.
                    JSONArray profiles = record.optJSONArray("catalogue_profiles");
                    if (profiles != null) {
                        String profile = candidate.optString("effective_profile_id",
                                candidate.optString("profile_id"));
                        boolean matched = false;

                        for (int entry = 0; entry < profiles.length(); entry++) {
                            if (profile.equals(profiles.optString(entry))) {
                                matched = true;
                            }
                        }

                        if (!matched) {
                            continue;
                        }
                    }
                }

                // Every identity field must match exactly. A record missing one of them compares
                // against an empty string or 0. The fingerprint is checked only when the record
                // has one.
                if (!engineId.equals(record.optString("engine")) || !Build.MODEL.equals(record.optString("model"))
                        || !Build.DEVICE.equals(record.optString("device"))
                        || !Build.HARDWARE.equals(record.optString("hardware"))
                        || !abi.equals(record.optString("abi"))
                        || Build.VERSION.SDK_INT != record.optInt("sdk")
                        || (record.has("fingerprint") && !Build.FINGERPRINT.equals(record.getString("fingerprint")))) {
                    continue;
                }

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // Optional display-size cap. The product is taken as a long so that large
                // dimensions cannot overflow int.
                if (record.has("max_display_pixels")
                        && (long) metrics.widthPixels * metrics.heightPixels
                        > record.getLong("max_display_pixels")) {
                    continue;
                }

                JSONObject engine = EngineRegistry.resolve(context, engineId);

                // getString and getLong throw when a field is missing. The catch below then ends
                // the whole search with false, not just this record.
                if (record.getString("core_sha256").equals(engine.getJSONObject("abis")
                        .getJSONObject(abi).getString("sha256"))
                        && availableMemory >= record.getLong("minimum_memory_bytes")) {
                    return true;
                }
            }

            return false;
        } catch (Exception failure) {
            Log.w("RutraXHD", "No matching " + scope + " evidence", failure);
            return false;
        }
    }
}
