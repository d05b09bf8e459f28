/*
 * Adds request-signing headers to an HttpURLConnection, using an RSA key kept in the Android
 * keystore. Calls listed by sessionRead are signed locally over the session token hash, a
 * timestamp, the request line and the body hash. Every other call first posts the device identity
 * and public key to /v1/auth/challenge, then signs the message the server returns. The key is
 * created lazily on first use, and the same alias serves both schemes.
 */
package com.lorrorex.games;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONObject;

public final class DeviceProof {
    private static final String ALIAS = "lorrorex-device-proof-v1";
 
    /**
     * Synchronized so concurrent first calls can't both find the alias missing and generate two
     * keys. The store is reloaded after generation so the returned instance includes the new
     * entry.
     */
    private static synchronized KeyStore identity() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if(!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
            store.load(null);
        }
        return store;
    }
 
    static boolean sessionRead(String method, String path) {
        // The query string is dropped only for matching. The signed message still uses the full
        // path. For example, GET /v1/library/games?page=2 matches as /v1/library/games.
        String route = path.split("\\?", 2)[0];
        return (method.equals("GET") && (Arrays.asList("/v1/status", "/v1/devices", "/v1/catalog", "/v1/systems",
                "/v1/library/theme", "/v1/library/playlist", "/v1/library/systems",
                "/v1/library/games").contains(route)
                || route.matches("/v1/packages/[a-z0-9-]+")))
            || (method.equals("POST") && (route.equals("/v1/access")
                || route.matches("/v1/media/[a-f0-9]{64}/authorize")));
    }

    public static void attach(Context context, HttpURLConnection c, String method, String path,
                              byte[] body) throws Exception {
        attach(context, c, method, path, body, Session.token(context));
    }
 
    static void attach(Context context, HttpURLConnection c, String method, String path,
                       byte[] body, String token) throws Exception {
        KeyStore store = identity();
        // Session-signed calls need a non-empty token and make no extra network request. A missing
        // token fails with a re-login message before anything is signed.
        if(sessionRead(method, path)) {
            String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
            if(token.isEmpty()) throw new IOException("Entre novamente na sua conta.");
            // The server must rebuild this exact newline-separated text, in this order, to verify
            // the signature. The timestamp is in whole seconds.
            String message = "lorrorex-session-v2\n" + Store.sha(token.getBytes("UTF-8")) + "\n"
                + timestamp + "\n" + method + " " + path + "\n" + Store.sha(body);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign((PrivateKey)store.getKey(ALIAS, null));
            signer.update(message.getBytes("UTF-8"));
            c.setRequestProperty("X-LorroRex-Protocol", "2");
            c.setRequestProperty("X-LorroRex-Timestamp", timestamp);
            c.setRequestProperty("X-LorroRex-Signature",
                Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            return;
        }
        String key = Base64.encodeToString(store.getCertificate(ALIAS).getPublicKey()
            .getEncoded(), Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // Wraps the Base64 key at 64 characters per line. For example, a 392-character key becomes
        // six full lines and one of 8 characters.
        for(int i = 0; i < key.length(); i += 64)
            pem.append(key, i, Math.min(i + 64, key.length())).append('\n');
        pem.append("-----END PUBLIC KEY-----\n");
        // Throws if DeviceIdentity can't read a usable Android ID, so challenge-signed calls fail
        // on such devices.
        JSONObject hello = DeviceIdentity.collect(context).put("public_key", pem.toString())
            .put("purpose", method + " " + path).put("digest", Store.sha(body));
        // The challenge is bound to this request's method, path and body digest. This extra round
        // trip must finish before the caller sends the request itself.
        JSONObject challenge = Api.rawCall(context, "POST", "/v1/auth/challenge", hello, false);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey)store.getKey(ALIAS, null));
        signer.update(challenge.getString("message").getBytes("UTF-8"));
        c.setRequestProperty("X-LorroRex-Challenge", challenge.getString("id"));
        c.setRequestProperty("X-LorroRex-Signature",
            Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
    private DeviceProof() {}
}
