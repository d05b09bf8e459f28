/*
 * The signed-in session: its token, the prefs other classes read (account, device,
 * display_access_until, hosting_transfer_required), a denial left by the server, and the offline
 * lease. The lease is a text signed by the server's lease key (BuildConfig.LEASE_PUBLIC_KEY) and
 * counted down on the monotonic clock; remaining is 0 unless it verifies and names this account,
 * device and token.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class Session {
    private static final String DENIAL = "session_denial";
    private static final String LEASE = "session_lease";
    private static final String LEASE_SIGNATURE = "session_lease_signature";
    private static final String LEASE_SINCE = "session_lease_since";
    private static final String LEASE_GENERATION = "session_lease_generation";

    static String token(Context context) throws SessionTokenReader.Unavailable {
        return SessionTokenReader.read(context);
    }

    static String denial(Context context) {
        return Store.prefs(context).getString(DENIAL, "");
    }

    /** Stores what the sign-in reply gives and drops any earlier denial. */
    static void login(Context context, JSONObject reply) throws Exception {
        String token = reply.getString("token");
        String account = reply.getString("account");
        if (token.isEmpty() || !account.matches("[a-f0-9]{32}"))
            throw new java.io.IOException("Resposta de login inválida.");
        SharedPreferences.Editor editor = clearing(Store.prefs(context).edit())
            .putString(SessionTokenReader.KEY, token)
            .putString("account", account)
            .putString("device", reply.optString("device", ""))
            .putBoolean("hosting_transfer_required", reply.optBoolean("transfer_required"));
        grant(context, editor, reply);
        editor.commit();
    }

    /** Asks the server for a fresh offline lease; a refusal is thrown with its status. */
    static void refresh(Context context) throws Exception {
        String token = token(context);
        JSONObject reply = Api.call(context, "POST", "/v1/access", new JSONObject());
        if (!token.equals(token(context))) return;
        SharedPreferences.Editor editor = Store.prefs(context).edit();
        grant(context, editor, reply);
        editor.commit();
    }

    /** Seconds of offline use left; 0 without a verified lease for this session. */
    static long remaining(Context context) {
        try {
            SharedPreferences p = Store.prefs(context);
            String token = token(context);
            String lease = p.getString(LEASE, "");
            if (token.isEmpty() || lease.isEmpty() || !denial(context).isEmpty()) return 0;
            if (!OfflineSignature.exact(leaseKey(), lease.getBytes("UTF-8"),
                    Base64.decode(p.getString(LEASE_SIGNATURE, ""), Base64.DEFAULT))) return 0;
            JSONObject grant = new JSONObject(lease);
            if (!grant.getString("account").equals(p.getString("account", ""))
                    || !grant.getString("device").equals(p.getString("device", ""))
                    || !grant.getString("token_sha256").equals(Store.sha(token.getBytes("UTF-8"))))
                return 0;
            return OfflineClock.remaining(grant.getLong("expires_at"), grant.getLong("issued_at"),
                p.getLong(LEASE_SINCE, -1), SystemClock.elapsedRealtime(),
                p.getInt(LEASE_GENERATION, -1), generation(context));
        } catch (Exception invalid) {
            return 0;
        }
    }

    /**
     * Keeps a denial for session-level refusals of the current token only: every 401, and a 403
     * whose code names the session or the account. A transfer code marks the device transfer.
     */
    static void deny(Context context, String token, Api.Failure failure) {
        try {
            if (!token.equals(token(context))) return;
        } catch (SessionTokenReader.Unavailable unreadable) {
            return;
        }
        SharedPreferences.Editor editor = Store.prefs(context).edit();
        if ("device_transfer_required".equals(failure.code))
            editor.putBoolean("hosting_transfer_required", true);
        else if (failure.status == 401 || failure.status == 403
                && (failure.code.startsWith("session_") || failure.code.startsWith("account_")))
            editor.putString(DENIAL, failure.getMessage());
        editor.commit();
    }

    /** Forgets the session; saves and downloads stay. */
    static void clear(Context context) {
        clearing(Store.prefs(context).edit()).remove(SessionTokenReader.KEY).remove("account")
            .remove("device").remove("hosting_transfer_required")
            .remove("display_access_until").commit();
    }

    private static SharedPreferences.Editor clearing(SharedPreferences.Editor editor) {
        return editor.remove(DENIAL).remove(LEASE).remove(LEASE_SIGNATURE).remove(LEASE_SINCE)
            .remove(LEASE_GENERATION);
    }

    /** Writes the expiry and, when the reply carries one, the signed lease with its start. */
    private static void grant(Context context, SharedPreferences.Editor editor, JSONObject reply) {
        if (reply.has("access_until"))
            editor.putLong("display_access_until", reply.optLong("access_until"));
        if (!reply.optString("lease").isEmpty())
            editor.putString(LEASE, reply.optString("lease"))
                .putString(LEASE_SIGNATURE, reply.optString("lease_signature"))
                .putLong(LEASE_SINCE, SystemClock.elapsedRealtime())
                .putInt(LEASE_GENERATION, generation(context));
    }

    private static PublicKey leaseKey() throws Exception {
        String pem = BuildConfig.LEASE_PUBLIC_KEY.replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
    }

    /** The boot count: the monotonic clock restarts at each boot. */
    private static int generation(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private Session() {}
}
