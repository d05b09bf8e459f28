/*
 * Stand-in for the panel server (a sign-in and game server, not rebuilt): a small HTTPS server on
 * this machine for the host names the app names (games-panel.example, and updates.example for app
 * updates), written from the app's calls. Accounts, games, media and files come from its data
 * folder (-Dpanel.data); sessions, device-proof challenges and preparation jobs live in memory.
 * It verifies the device proof on every signed call. Every licence question is refused:
 * /v1/status is never active, /v1/access refuses and no offline lease is ever signed.
 * It stops when its standard input closes (the process that started it is gone).
 */
package com.lorrorex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer {
    /** A refusal sent back as {"error": message, "code": code}. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A signed-in session, bound to the device key that signed its sign-in. */
    static final class SessionState {
        final JSONObject account;
        final PublicKey key;
        final String installation;

        SessionState(JSONObject account, PublicKey key, String installation) {
            this.account = account;
            this.key = key;
            this.installation = installation;
        }
    }

    /** A pending device-proof challenge. */
    static final class Challenge {
        final String message, purpose, digest, installation;
        final PublicKey key;

        Challenge(String message, String purpose, String digest, String installation, PublicKey key) {
            this.message = message;
            this.purpose = purpose;
            this.digest = digest;
            this.installation = installation;
            this.key = key;
        }
    }

    final File data;
    final JSONArray accounts;
    final Map<String, SessionState> sessions = new ConcurrentHashMap<>();
    final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    final PanelCatalog catalog;

    PanelServer(File data) throws Exception {
        this.data = data;
        accounts = json(new File(data, "accounts.json")).getJSONArray("accounts");
        catalog = new PanelCatalog(data, random);
    }

    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer(new File(System.getProperty("panel.data")));
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("panel.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(
                System.getProperty("panel.address", "127.0.0.1"), Integer.getInteger("panel.port", 443)), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", panel::handle);
        server.start();
        System.out.println("panel ready");
        System.out.flush();
        while (System.in.read() >= 0) { /* runs until the starter goes away */ }
        server.stop(0);
        System.exit(0);
    }

    static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x & 255));
        return out.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            String method = exchange.getRequestMethod();
            String target = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if (host.startsWith("updates.example")) {
                catalog.update(exchange, target);
                return;
            }
            JSONObject reply = route(exchange, method, target, body.toByteArray());
            if (reply != null) send(exchange, 200, reply);
        } catch (Refusal refusal) {
            send(exchange, refusal.status, error(refusal.getMessage(), refusal.code));
        } catch (Exception failure) {
            failure.printStackTrace();
            send(exchange, 500, error("Falha interna do painel.", "internal"));
        } finally {
            exchange.close();
        }
    }

    static JSONObject error(String message, String code) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", message).put("code", code);
        } catch (Exception impossible) { /* keys and values are plain strings */ }
        return error;
    }

    static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static PublicKey pem(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    static boolean verify(PublicKey key, String message, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }

    /** The calls that the app signs over its session instead of a challenge. */
    static boolean sessionRead(String method, String target) {
        String route = target.split("\\?", 2)[0];
        return method.equals("GET") && (route.matches("/v1/(status|devices|catalog|systems)")
                || route.matches("/v1/library/(theme|playlist|systems|games)")
                || route.matches("/v1/packages/[a-z0-9-]+"))
                || method.equals("POST") && (route.equals("/v1/access")
                || route.matches("/v1/media/[a-f0-9]{64}/authorize"));
    }

    JSONObject route(HttpExchange exchange, String method, String target, byte[] body) throws Exception {
        String path = target.split("\\?", 2)[0];
        if (method.equals("POST") && path.equals("/v1/auth/challenge")) return challenge(body);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        SessionState session = token.isEmpty() ? null : sessions.get(token);
        boolean anonymous = path.equals("/v1/auth/login") || path.equals("/v1/auth/register");
        if (!anonymous && session == null)
            throw new Refusal(401, "Sessão encerrada. Entre novamente.", "session_unknown");
        if (path.startsWith("/v1/content/")) {
            catalog.limit(exchange, token);
            catalog.content(exchange, path.substring("/v1/content/".length()));
            return null;
        }
        if (sessionRead(method, target)) sessionProof(exchange, session, token, method, target, body);
        else if (!challengeProof(exchange, method, target, body, session))
            throw new Refusal(403, "Prova do aparelho inválida.", "device_proof_invalid");
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/v1/auth/login") && method.equals("POST")) return login(exchange, request);
        JSONObject account = session.account;
        switch (method + " " + path) {
            case "GET /v1/status":
                return new JSONObject().put("active", false).put("blocked", account.optBoolean("blocked"));
            case "POST /v1/access":
                throw new Refusal(403, "Acesso offline não concedido pelo painel.", "lease_refused");
            case "POST /v1/device-transfer":
                return new JSONObject().put("status", "aguardando aprovação");
            case "GET /v1/account":
                return new JSONObject().put("username", account.getString("username"))
                        .put("access_until", account.getLong("access_until")).put("active", false);
            case "DELETE /v1/account":
                password(account, request.optString("password"));
                synchronized (accounts) {
                    for (int i = 0; i < accounts.length(); i++)
                        if (accounts.getJSONObject(i) == account) accounts.remove(i);
                }
                sessions.values().removeIf(s -> s.account == account);
                return new JSONObject();
            case "POST /v1/account/password":
                password(account, request.optString("current_password"));
                String next = request.optString("password");
                if (next.length() < 10 || !next.equals(request.optString("confirmation")))
                    throw new Refusal(422, "A nova senha não confere ou é curta demais.", "password_invalid");
                account.put("password", next);
                return new JSONObject().put("updated", true);
            case "GET /v1/devices": {
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, SessionState> s : sessions.entrySet())
                    if (s.getValue().account == account)
                        devices.put(new JSONObject().put("id", sha(s.getKey().getBytes(StandardCharsets.UTF_8)).substring(0, 16))
                                .put("installation_id", s.getValue().installation));
                return new JSONObject().put("devices", devices);
            }
            default:
                return catalog.route(method, path, target, request, account);
        }
    }

    static void password(JSONObject account, String given) throws Exception {
        if (!account.getString("password").equals(given))
            throw new Refusal(403, "Senha atual incorreta.", "password_wrong");
    }

    JSONObject challenge(byte[] body) throws Exception {
        JSONObject hello = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String id = randomId(16);
        String message = "lorrorex-challenge-v1\n" + id + "\n" + randomId(16);
        challenges.put(id, new Challenge(message, hello.getString("purpose"), hello.getString("digest"),
                hello.getString("installation_id"), pem(hello.getString("public_key"))));
        return new JSONObject().put("id", id).put("message", message);
    }


    /** The challenge must be this request's own, signed by its key, and it is used once. */
    boolean challengeProof(HttpExchange exchange, String method, String target, byte[] body,
                           SessionState session) throws Exception {
        String id = exchange.getRequestHeaders().getFirst("X-LorroRex-Challenge");
        Challenge challenge = id == null ? null : challenges.remove(id);
        if (challenge == null || !challenge.purpose.equals(method + " " + target)
                || !challenge.digest.equals(sha(body))
                || !verify(challenge.key, challenge.message, exchange.getRequestHeaders().getFirst("X-LorroRex-Signature")))
            return false;
        if (session != null && !session.key.equals(challenge.key)) return false;
        exchange.setAttribute("challenge", challenge);
        return true;
    }

    void sessionProof(HttpExchange exchange, SessionState session, String token, String method,
                      String target, byte[] body) throws Exception {
        String timestamp = String.valueOf(exchange.getRequestHeaders().getFirst("X-LorroRex-Timestamp"));
        String message = "lorrorex-session-v2\n" + sha(token.getBytes(StandardCharsets.UTF_8)) + "\n"
                + timestamp + "\n" + method + " " + target + "\n" + sha(body);
        if (!"2".equals(exchange.getRequestHeaders().getFirst("X-LorroRex-Protocol"))
                || !verify(session.key, message, exchange.getRequestHeaders().getFirst("X-LorroRex-Signature")))
            throw new Refusal(403, "Assinatura da sessão inválida.", "device_proof_invalid");
    }

    JSONObject login(HttpExchange exchange, JSONObject request) throws Exception {
        Challenge challenge = (Challenge) exchange.getAttribute("challenge");
        JSONObject account = null;
        synchronized (accounts) {
            for (int i = 0; i < accounts.length(); i++)
                if (accounts.getJSONObject(i).getString("username").equals(request.optString("username")))
                    account = accounts.getJSONObject(i);
        }
        if (account == null || !account.getString("password").equals(request.optString("password")))
            throw new Refusal(401, "Usuário ou senha incorretos.", "credentials_invalid");
        String installation = challenge.installation;
        String token = randomId(32);
        sessions.put(token, new SessionState(account, challenge.key, installation));
        String bound = account.optString("bound_device", "");
        return new JSONObject().put("token", token).put("account", account.getString("account"))
                .put("device", installation).put("access_until", account.getLong("access_until"))
                .put("transfer_required", !bound.isEmpty() && !bound.equals(installation));
    }
}
