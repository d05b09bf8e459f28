/*
 * Builds the JSON identity that DeviceProof sends when it requests a signing challenge. The
 * identity pairs a random per-install id, created on the first call and reused afterwards, with a
 * salted SHA hash of the Android ID. When a small readable system record passes format and
 * checksum checks, its device id is added and the reported source changes. If the Android ID is
 * unusable, the call fails, so no identity is produced.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceIdentity {
    public static JSONObject collect(Context c) throws Exception {
        SharedPreferences p = Store.prefs(c);
        String installation = p.getString("installation", "");
        // Only the first call on an install generates the id. commit() writes it synchronously, so
        // the value is stored before collect returns.
        if(installation.isEmpty()) {
            byte[] b = new byte[6];
            new SecureRandom().nextBytes(b);
            installation = "BOX-" + Store.hex(b).toUpperCase(Locale.ROOT);
            p.edit().putString("installation", installation).commit();
        }
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty value, or this single listed value, makes collect throw instead of
        // returning a weaker identity.
        if(androidId == null || androidId.isEmpty() || "9774d56d682e549c".equals(androidId))
            throw new Exception("Identificador Android indisponível. Teste automático requer análise do suporte.");
        JSONObject identity = new JSONObject()
            .put("installation_id", installation)
            .put("android_id_hash", Store.sha(("lorrorex-v1|" + androidId).getBytes("UTF-8")))
            .put("source", "lorrorex-app-scoped-v1");

        File source = new File("/system/etc/rutrah/device_identity.json");
        // Files of 16384 bytes or more are never parsed. Any missing field or parse error is
        // swallowed, and the app-scoped identity is returned unchanged.
        if(source.canRead() && source.length() < 16384) {
            try {
                JSONObject record = Store.json(source);
                String identifier = record.getString("device_id");
                String fingerprint = record.getString("fingerprint_hash");
                String createdAt = record.getString("created_at");
                // The checksum is recomputed over these four fields, newline-joined in this fixed
                // order. Changing the order or the format would make every record fail
                // verification.
                String statement = "version=" + record.getInt("version") + "\ndevice_id=" + identifier
                    + "\ncreated_at=" + createdAt + "\nfingerprint_hash=" + fingerprint;
                if(record.getInt("version") == 1 && identifier.matches("BOX-[A-F0-9]{12}")
                && fingerprint.matches("[a-fA-F0-9]{64}") && !createdAt.isEmpty()
                && Store.sha(statement.getBytes("UTF-8"))
                        .equalsIgnoreCase(record.getString("checksum")))
                    identity.put("rutrahome_id", identifier).put("source", "rutrahome-readable-record+app-scoped-v1");
            } catch(Exception ignored) { }
        }
        return identity;
    }
}
