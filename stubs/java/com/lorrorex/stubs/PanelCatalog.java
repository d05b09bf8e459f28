/*
 * The panel stand-in's catalogue, package and file endpoints, and the update server's, read from
 * its data folder: catalog.json (systems, library systems, theme, playlist, media, games and
 * packages), objects/ (the bytes behind every file and medium) and update.json. Sizes and hashes
 * are computed from the objects; lists are filtered by q, console, profile and ids and paged by
 * offset and limit as the app asks. Files are served with ETag and byte ranges.
 */
package com.lorrorex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelCatalog {
    private final File data;
    private final SecureRandom random;
    /** Preparation jobs: id to game. A job is ready from its second look on. */
    private final Map<String, String[]> jobs = new ConcurrentHashMap<>();

    PanelCatalog(File data, SecureRandom random) {
        this.data = data;
        this.random = random;
    }

    private JSONObject catalog() throws Exception {
        return PanelServer.json(new File(data, "catalog.json"));
    }

    static Map<String, String> query(String target) throws Exception {
        Map<String, String> out = new HashMap<>();
        String[] parts = target.split("\\?", 2);
        if (parts.length < 2) return out;
        for (String pair : parts[1].split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    private byte[] object(String name) throws Exception {
        File file = new File(data, "objects/" + name);
        if (!name.matches("[A-Za-z0-9._-]+") || !file.isFile())
            throw new PanelServer.Refusal(404, "Objeto inexistente.", "not_found");
        return Files.readAllBytes(file.toPath());
    }

    JSONObject route(String method, String path, String target, JSONObject request, JSONObject account)
            throws Exception {
        JSONObject catalog = catalog();
        Map<String, String> q = query(target);
        Matcher m;
        if (method.equals("GET") && path.equals("/v1/systems")) return systems(catalog);
        if (method.equals("GET") && path.equals("/v1/library/systems")) return librarySystems(catalog);
        if (method.equals("GET") && path.equals("/v1/library/theme")) return catalog.getJSONObject("theme");
        if (method.equals("GET") && path.equals("/v1/library/playlist"))
            return new JSONObject().put("tracks", catalog.getJSONArray("playlist"));
        if (method.equals("GET") && path.equals("/v1/library/games")) return games(catalog, q, false);
        if (method.equals("GET") && path.equals("/v1/catalog")) return games(catalog, q, true);
        if (method.equals("GET") && (m = Pattern.compile("/v1/packages/([a-z0-9-]+)").matcher(path)).matches())
            return manifest(catalog, m.group(1));
        if (method.equals("GET") && (m = Pattern.compile("/v1/library/plan/([A-Za-z0-9_-]+)").matcher(path)).matches())
            return plan(game(catalog, m.group(1)));
        if (method.equals("POST") && path.equals("/v1/library/prepare")) {
            JSONObject game = game(catalog, request.getString("game"));
            if (game.optString("prepare_package").isEmpty())
                throw new PanelServer.Refusal(409, "Este jogo não pode ser preparado.", "not_preparable");
            String id = hex(8);
            jobs.put(id, new String[]{game.getString("prepare_package"), "preparing"});
            return new JSONObject().put("id", id).put("state", "preparing");
        }
        if (method.equals("GET") && (m = Pattern.compile("/v1/library/jobs/([a-f0-9]+)").matcher(path)).matches()) {
            String[] job = jobs.get(m.group(1));
            if (job == null) throw new PanelServer.Refusal(404, "Preparação desconhecida.", "not_found");
            JSONObject reply = new JSONObject().put("id", m.group(1)).put("state", job[1]);
            if (job[1].equals("ready")) reply.put("package_id", job[0]);
            job[1] = "ready";
            return reply;
        }
        if (method.equals("POST") && (m = Pattern.compile("/v1/downloads/([a-z0-9-]+)/authorize").matcher(path)).matches()) {
            JSONObject ticket = manifest(catalog, m.group(1));
            for (int i = 0; i < catalog.getJSONArray("games").length(); i++) {
                JSONObject game = catalog.getJSONArray("games").getJSONObject(i);
                if (m.group(1).equals(game.optString("package_id", game.optString("prepare_package"))))
                    ticket.put("title", game.getString("title"));
            }
            return ticket;
        }
        if (method.equals("POST") && (m = Pattern.compile("/v1/media/([a-f0-9]{64})/authorize").matcher(path)).matches()) {
            String name = catalog.getJSONObject("media").optString(m.group(1));
            if (name.isEmpty()) throw new PanelServer.Refusal(404, "Mídia inexistente.", "not_found");
            byte[] bytes = object(name);
            return new JSONObject().put("sha256", PanelServer.sha(bytes)).put("size", bytes.length)
                    .put("object", name).put("expires_at", System.currentTimeMillis() / 1000 + 600);
        }
        throw new PanelServer.Refusal(404, "Rota desconhecida: " + method + " " + path, "not_found");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x & 255));
        return out.toString();
    }

    private static JSONObject game(JSONObject catalog, String id) throws Exception {
        JSONArray games = catalog.getJSONArray("games");
        for (int i = 0; i < games.length(); i++)
            if (games.getJSONObject(i).getString("id").equals(id)) return games.getJSONObject(i);
        throw new PanelServer.Refusal(404, "Jogo inexistente.", "not_found");
    }

    private static JSONObject plan(JSONObject game) throws Exception {
        if (!game.optString("package_id").isEmpty()) return new JSONObject().put("package_id", game.getString("package_id"));
        boolean preparable = !game.optString("prepare_package").isEmpty();
        return new JSONObject().put("package_id", JSONObject.NULL).put("can_prepare", preparable)
                .put("blockers", game.optJSONArray("blockers") == null ? new JSONArray() : game.getJSONArray("blockers"));
    }

    /** Published systems: those with at least one game whose package is ready. */
    private static JSONObject systems(JSONObject catalog) throws Exception {
        JSONArray out = new JSONArray(), systems = catalog.getJSONArray("systems"), games = catalog.getJSONArray("games");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = new JSONObject(systems.getJSONObject(i).toString());
            int published = 0;
            for (int j = 0; j < games.length(); j++)
                if (games.getJSONObject(j).getString("system").equals(system.getString("id"))
                        && !games.getJSONObject(j).optString("package_id").isEmpty()) published++;
            out.put(system.put("published_games", published));
        }
        return new JSONObject().put("systems", out);
    }

    private static JSONObject librarySystems(JSONObject catalog) throws Exception {
        JSONArray out = new JSONArray(), systems = catalog.getJSONArray("library_systems"), games = catalog.getJSONArray("games");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = new JSONObject(systems.getJSONObject(i).toString());
            int present = 0;
            for (int j = 0; j < games.length(); j++)
                if (games.getJSONObject(j).getString("profile").equals(system.getString("id"))) present++;
            out.put(system.put("present", present));
        }
        return new JSONObject().put("systems", out);
    }

    /** A page of games: by profile or console, title search, ids (in their order for recent). */
    private static JSONObject games(JSONObject catalog, Map<String, String> q, boolean cloud) throws Exception {
        JSONArray games = catalog.getJSONArray("games");
        Map<String, String> consoles = new HashMap<>();
        for (int i = 0; i < catalog.getJSONArray("systems").length(); i++) {
            JSONObject system = catalog.getJSONArray("systems").getJSONObject(i);
            consoles.put(system.getString("id"), system.getString("console"));
        }
        List<String> ids = q.getOrDefault("ids", "").isEmpty() ? null : Arrays.asList(q.get("ids").split(","));
        String search = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = new JSONObject(games.getJSONObject(i).toString());
            game.put("console", consoles.getOrDefault(game.getString("system"), ""));
            if (cloud && game.optString("package_id").isEmpty()) continue;
            if (!q.getOrDefault("profile", "").isEmpty() && !q.get("profile").equals(game.getString("profile"))) continue;
            if (!q.getOrDefault("console", "").isEmpty() && !q.get("console").equals(game.getString("console"))) continue;
            if (!game.getString("title").toLowerCase(Locale.ROOT).contains(search)) continue;
            if (ids != null && !ids.contains(game.getString("id")) && !ids.contains(game.optString("package_id"))) continue;
            selected.add(game);
        }
        if (ids != null && "recent".equals(q.get("order")))
            selected.sort((a, b) -> Integer.compare(position(ids, a), position(ids, b)));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "60"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(selected.size(), offset + limit); i++) page.put(selected.get(i));
        return new JSONObject().put("games", page).put("total", selected.size()).put("offset", offset);
    }

    private static int position(List<String> ids, JSONObject game) {
        int at = ids.indexOf(game.optString("id"));
        return at >= 0 ? at : ids.indexOf(game.optString("package_id"));
    }

    /** The package manifest, with every size and SHA-256 computed from the objects. */
    JSONObject manifest(JSONObject catalog, String id) throws Exception {
        JSONObject source = catalog.getJSONObject("packages").optJSONObject(id);
        if (source == null) throw new PanelServer.Refusal(404, "Pacote inexistente.", "not_found");
        JSONObject manifest = new JSONObject(source.toString()).put("id", id);
        // The console's name travels with the package, as the catalogue names it.
        for (int i = 0; i < catalog.getJSONArray("systems").length(); i++) {
            JSONObject system = catalog.getJSONArray("systems").getJSONObject(i);
            if (system.getString("id").equals(manifest.optString("system")))
                manifest.put("console", system.getString("console"));
        }
        JSONArray files = manifest.getJSONArray("files");
        StringBuilder identity = new StringBuilder(id + ":" + manifest.getInt("version"));
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            byte[] bytes = object(file.getString("object"));
            file.put("size", bytes.length).put("sha256", PanelServer.sha(bytes));
            identity.append(':').append(file.getString("sha256"));
            JSONArray extract = file.optJSONArray("extract");
            if (extract != null) try (ZipFile zip = new ZipFile(new File(data, "objects/" + file.getString("object")))) {
                for (int j = 0; j < extract.length(); j++) {
                    JSONObject member = extract.getJSONObject(j);
                    ZipEntry entry = zip.getEntry(member.getString("member"));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = zip.getInputStream(entry)) { in.transferTo(out); }
                    member.put("size", out.size()).put("sha256", PanelServer.sha(out.toByteArray()));
                }
            }
        }
        return manifest.put("manifest_id", PanelServer.sha(identity.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Content requests allowed per session in each two-second window. */
    static final int CONTENT_BURST = 8;
    private final Map<String, long[]> windows = new ConcurrentHashMap<>();

    /** Over the burst, a 429 whose Retry-After says when the window reopens. */
    void limit(HttpExchange exchange, String token) throws Exception {
        long now = System.currentTimeMillis();
        long[] window = windows.computeIfAbsent(token, t -> new long[]{now, 0});
        synchronized (window) {
            if (now - window[0] >= 2000) { window[0] = now; window[1] = 0; }
            if (++window[1] > CONTENT_BURST) {
                exchange.getResponseHeaders().set("Retry-After", Long.toString((window[0] + 2000 - now + 999) / 1000));
                throw new PanelServer.Refusal(429, "Muitas transferências; aguarde.", "rate_limited");
            }
        }
    }

    /** The object's bytes with its SHA-256 as ETag; a Range matching the ETag gets a 206. */
    void content(HttpExchange exchange, String name) throws Exception {
        byte[] bytes = object(name);
        String etag = "\"" + PanelServer.sha(bytes) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        int start = 0;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches() && (ifRange == null || ifRange.equals(etag))) {
            start = Integer.parseInt(m.group(1));
            if (start >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, bytes.length - start);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes, start, bytes.length - start); }
    }

    /**
     * GET /v1/app/update: update.json, with the size, SHA-256 and address of the file it names
     * computed here; GET /updates/<sha>.apk: that file.
     */
    void update(HttpExchange exchange, String target) throws Exception {
        JSONObject update = PanelServer.json(new File(data, "update.json"));
        String file = update.optString("file");
        if (!file.isEmpty()) {
            byte[] bytes = object(file);
            String sha = PanelServer.sha(bytes);
            update.remove("file");
            update.put("size", bytes.length).put("sha256", sha)
                    .put("apk_url", "https://updates.example/updates/" + sha + ".apk");
            if (target.equals("/updates/" + sha + ".apk")) {
                content(exchange, file);
                return;
            }
        }
        if (target.equals("/v1/app/update")) PanelServer.send(exchange, 200, update);
        else PanelServer.send(exchange, 404, PanelServer.error("Arquivo inexistente.", "not_found"));
    }
}
