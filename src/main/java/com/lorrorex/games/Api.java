/*
 * Sends JSON requests to the panel server over HTTPS. `open` checks the path and attaches the
 * bearer token. `rawCall` signs the request, writes the body, reads at most 8 MiB of response, and
 * turns any non-2xx status into a `Failure` after reporting it to `Session.deny`. `call` wraps
 * `rawCall` with a per-session 429 cooldown and passes it to `RequestFlights` under a key made
 * from session, method, path and body. Results obtained while the session token changed or was
 * denied are discarded.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /**
     * HTTP failure carrying the status, the wait in ms derived from `Retry-After` (0 when absent)
     * and the server's `code` field (empty when absent).
     */
    public static final class Failure extends IOException {
        public final int status;
        public final long retryAfterMillis;
        public final String code;

        Failure(int status, String message) {
            this(status, message, 0, "");
        }

        Failure(int status, String message, long retryAfterMillis) {
            this(status, message, retryAfterMillis, "");
        }

        Failure(int status, String message, long retryAfterMillis, String code) {
            super(message);
            this.status = status;
            this.retryAfterMillis = retryAfterMillis;
            this.code = code;
        }
    }

    private static final String PANEL_URL = "https://games-panel.example";

    private static final RequestFlights flights = new RequestFlights(4);

    /**
     * Rejects paths outside `/v1/` or containing `..` before any connection is made.
     */
    public static HttpURLConnection open(Context context, String path) throws Exception {
        if (!path.startsWith("/v1/") || path.contains("..")) {
            throw new IOException("Caminho remoto inválido");
        }
        String base = PANEL_URL;
        if (!base.startsWith("https://")) {
            throw new IOException("HTTPS obrigatório");
        }
        String token = "";
        try {
            // Login, register and challenge are sent without a token; every other path reads the
            // current session token.
            if (!"/v1/auth/login".equals(path)
                && !"/v1/auth/register".equals(path)
                && !"/v1/auth/challenge".equals(path)) {
                token = Session.token(context);
            }
        } catch (SessionTokenReader.Unavailable exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        HttpURLConnection connection =
            (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // A redirect is not followed, so its 3xx status reaches `rawCall` and becomes a `Failure`.
        connection.setInstanceFollowRedirects(false);
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    // Per-session lane: elapsed-realtime instant until which requests are refused after a 429.
    private static final ConcurrentHashMap<String, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * Returns the parsed response body; a cooldown, HTTP or network failure is thrown to the
     * caller.
     */
    public static JSONObject call(Context context, String method, String path, JSONObject body)
        throws Exception {
        String token = Session.token(context);
        // Hashing base URL plus token gives each session its own cooldown lane without holding the
        // raw token as a map key.
        String lane = Store.sha((PANEL_URL + ":" + token).getBytes("UTF-8"));
        boolean sensitive = DeviceProof.sessionRead(method, path)
            || method.equals("POST") && path.equals("/v1/access");
        // Identical method, path and body from the same session produce the same key.
        String key = lane + ":" + method + ":" + path + ":"
            + (body == null ? "" : body.toString());
        Callable<String> request = () -> {
            long blockedUntil = cooldowns.getOrDefault(lane, 0L);
            long now = SystemClock.elapsedRealtime();
            // While the lane is cooling down, no network call is made; the thrown `Failure`
            // carries the remaining ms.
            if (blockedUntil > now) {
                throw new Failure(429, "Aguarde um pouco antes de tentar novamente.", blockedUntil - now);
            }
            try { return rawCall(context, method, path, body, true).toString(); } catch (Failure exception) {
                if (exception.status == 429) {
                    // Expired entries from other lanes are pruned here so the map does not grow
                    // with old sessions.
                    cooldowns.entrySet().removeIf(item -> item.getValue() <= SystemClock.elapsedRealtime());
                    // Waits at least 1 s: a `Retry-After` of 0 blocks for 1000 ms and 5000 blocks
                    // for 5000 ms. `Math::max` keeps a later deadline already stored.
                    cooldowns.merge(lane,
                        SystemClock.elapsedRealtime() + Math.max(1000, exception.retryAfterMillis),
                        Math::max);
                }
                throw exception;
            }
        };
        // Each caller gets its own `JSONObject` parsed from the shared string result.
        return new JSONObject(flights.run(key, sensitive, request));
    }

    static JSONObject rawCall(
        Context context, String method, String path, JSONObject body, boolean sign
    ) throws Exception {
        String token = "";
        try {
            if (!"/v1/auth/login".equals(path)
                && !"/v1/auth/register".equals(path)
                && !"/v1/auth/challenge".equals(path)) {
                token = Session.token(context);
            }
        } catch (SessionTokenReader.Unavailable exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        HttpURLConnection connection = open(context, path);
        try {
            // Overrides whatever header `open` set, using the token read here.
            connection.setRequestProperty("Authorization", token.isEmpty()
                ? "" : "Bearer " + token);
            connection.setRequestMethod(method);
            byte[] payload = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
            // The signature covers the exact payload bytes written below, or an empty array when
            // there is no body.
            if (sign) DeviceProof.attach(context, connection, method, path, payload, token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            int code = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null; the body is then
            // treated as empty.
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) {
                try (input) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Fails once the total would exceed 8,388,608 bytes, so the whole response
                        // is never buffered past that limit.
                        if (bytes.size() + read > 8 * 1024 * 1024) {
                            throw new IOException("Resposta muito grande");
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            if (code < 200 || code >= 300) {
                String message = "Falha HTTP " + code;
                String errorCode = "";
                try {
                    // A non-JSON error body keeps the generic "Falha HTTP" message and an empty
                    // code.
                    JSONObject error = new JSONObject(bytes.toString("UTF-8"));
                    message = error.optString("error", message);
                    errorCode = error.optString("code", "");
                } catch (JSONException ignored) {}
                // The current wall-clock time is passed in, presumably so `RetryAfter` can turn a
                // date-form header into a relative wait.
                long retry = code == 429 ? RetryAfter.millis(
                    connection.getHeaderField("Retry-After"), System.currentTimeMillis()) : 0;
                Failure failure = new Failure(code, message, retry, errorCode);
                // Every non-2xx response to a token-bearing request is reported to `Session`, not
                // only 401 or 403.
                if (!token.isEmpty()) {
                    Session.deny(context, token, failure);
                }
                throw failure;
            }
            // A response obtained with a session that was replaced or denied meanwhile is discarded.
            boolean tokenChanged = !token.isEmpty()
                && (!token.equals(Session.token(context))
                || !Session.denial(context).isEmpty());
            if (tokenChanged) throw new InterruptedIOException(
                "Sessão alterada durante a solicitação");
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs on every path, including thrown failures, so the connection is always released.
            connection.disconnect();
        }
    }
}
