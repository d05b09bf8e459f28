/*
 * Builds catalog screens from a remote API behind a short-lived disk cache. cached fetches a path
 * or serves a recent copy. systems merges owned library systems, published systems and an optional
 * remote theme into one ordered list. page turns a chosen section plus search and availability
 * filters into a games query. Per-account state comes from Store preferences keyed by the stored
 * account (favorites, recent play times, personal collections) and from the downloads directory.
 * Network failures fall back to stale copies, except on authorization errors.
 */
package com.lorrorex.games;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FrontCatalog {
    /**
     * The cache file name hashes the account, device and path together, so different accounts or
     * devices never share a cached entry.
     */
    public static JSONObject cached(Context context, String path)
            throws Exception {
        File cache = Store.file(context, "front-pages-v3/" + Store.sha(
                ("https://catalog.example:" + Store.prefs(context).getString("account", "")
                        + ":" + Store.prefs(context).getString("device", "") + path)
                        .getBytes("UTF-8")) + ".json");
        // A cached copy is reused without a request only if it is under 30 seconds old and
        // Session.remaining returns more than 0.
        if (cache.isFile() && Session.remaining(context) > 0
                && System.currentTimeMillis() - cache.lastModified() < 30000) {
            return Store.json(cache);
        }
        try {
            var value = Api.call(context, "GET", path, null);
            Store.atomic(cache, value.toString().getBytes("UTF-8"));
            // After each successful fetch the cache directory is trimmed oldest first, deleting
            // while more than 24 files remain or their total exceeds 6,291,456 bytes, so the file
            // just written goes last.
            var files = cache.getParentFile().listFiles();
            if (files != null) {
                Arrays.sort(files,
                        Comparator.comparingLong(File::lastModified));
                long total = 0;
                for (File file : files) total += file.length();
                // Example: 26 small files lose the two oldest and the loop stops at 24; total
                // drops only on a successful delete, so a failed delete still counts toward the
                // size limit.
                for (int index = 0; index < files.length
                        && (files.length - index > 24 || total > 6_291_456L);
                        index++) {
                    long size = files[index].length();
                    if (files[index].delete()) total -= size;
                }
            }
            return value;
        } catch (Exception error) {
            // 401 and 403 are rethrown even when a cached copy exists, so an authorization failure
            // is never hidden behind cached data; any other failure serves the cache at any age,
            // marked offline.
            if (error instanceof Api.Failure failure
                    && (failure.status == 401 || failure.status == 403)) {
                throw error;
            }
            if (!cache.exists()) throw error;
            return Store.json(cache).put("offline", true);
        }
    }

    /**
     * A failed library query becomes an empty list, but a failure fetching /v1/systems propagates
     * to the caller.
     */
    public static JSONArray systems(Context context) throws Exception {
        // Falha na consulta da biblioteca não impede a listagem dos sistemas publicados.
        JSONArray completedSystems;
        try {
            completedSystems = cached(context, "/v1/library/systems")
                    .getJSONArray("systems");
        } catch (Exception e) {
            completedSystems = new JSONArray();
        }
        var array = completedSystems;
        var result = new JSONArray();
        var value = cached(context, "/v1/systems");
        var seen = new HashSet<String>();
        // Owned library entries with present above 0 come first, and their system_key marks that
        // system as already listed.
        for (int i = 0; i < array.length(); i++) {
            JSONObject system = array.getJSONObject(i);
            if (system.optInt("present") <= 0) continue;
            result.put(system);
            seen.add(system.optString("system_key"));
        }
        var systems = value.getJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            String id = system.getString("id");
            int published = system.optInt("published_games");
            if (published == 0) continue;
            // Two hard-coded ids get the pilot title suffix; every other system gets the available
            // suffix.
            boolean pilot = id.equals("gb") || id.equals("nes");
            // Published systems not yet listed get a synthetic cloud: entry; media and
            // theme_source_profile come from the first library entry with the same system_key,
            // even one skipped above for having no present games.
            if (!seen.contains(id)) {
                JSONObject media = new JSONObject();
                String profile = "";
                for (int j = 0; j < array.length(); j++) {
                    JSONObject category = array.getJSONObject(j);
                    if (id.equals(category.optString("system_key"))) {
                        media = category.optJSONObject("media");
                        profile = category.optString("id");
                        break;
                    }
                }
                result.put(new JSONObject()
                        .put("id", "cloud:" + id)
                        .put("title", system.getString("console")
                                + (pilot ? " · pilotos homebrew" : " · disponíveis"))
                        .put("console", system.getString("console"))
                        .put("description", "Jogos com pacote preparado para download. A disponibilidade depende do motor e do acesso da conta.")
                        .put("total", system.optInt("published_games"))
                        .put("media", media)
                        .put("theme_source_profile", profile)
                        .put("composition_mode", "precomposed"));
            }
        }
        // Reorders by the theme: section: entries are taken from the theme itself; other theme ids
        // are kept only if already listed, and they gain the theme's media and kind. Entries the
        // theme does not mention keep their order at the end.
        try {
            var themeArray = cached(context, "/v1/library/theme").getJSONArray("entries");
            var ordered = new JSONArray();
            var pending = new LinkedHashMap<String, JSONObject>();
            for (int index = 0; index < result.length(); index++) {
                JSONObject item = result.getJSONObject(index);
                pending.put(item.getString("id"), item);
            }
            for (int index = 0; index < themeArray.length(); index++) {
                JSONObject theme = themeArray.getJSONObject(index);
                String id = theme.getString("id");
                // The entry is removed before the section check, so a themed section also drops
                // any listed entry with the same id, which avoids duplicates.
                JSONObject target = pending.remove(id);
                if (id.startsWith("section:")) {
                    ordered.put(theme);
                    continue;
                }
                if (target == null) continue;
                target.put("media", theme.getJSONObject("media"))
                        .put("kind", theme.optString("kind"));
                ordered.put(target);
            }
            for (JSONObject item : pending.values()) ordered.put(item);
            result = ordered;
        } catch (IOException | JSONException ignored) {
            // Only IOException and JSONException land here; the unthemed list is kept and a status
            // message is saved in preferences, while other exception types propagate.
            Store.prefs(context).edit()
                    .putString("theme_status", "Tema remoto indisponível; catálogo preservado")
                    .apply();
        }
        JSONObject tools = null;
        boolean hasSearch = false;
        for (int index = 0; index < result.length(); index++) {
            JSONObject item = result.getJSONObject(index);
            String id = item.optString("id");
            if ("section:tools".equals(id)) tools = item;
            if ("section:search".equals(id)) hasSearch = true;
        }
        // When both sections exist, tools is moved to sit directly after search, wherever the
        // theme placed it.
        if (tools != null && hasSearch) {
            var reordered = new JSONArray();
            for (int index = 0; index < result.length(); index++) {
                JSONObject item = result.getJSONObject(index);
                if ("section:tools".equals(item.optString("id"))) continue;
                reordered.put(item);
                if ("section:search".equals(item.optString("id"))) reordered.put(tools);
            }
            result = reordered;
        }
        // Remove o sufixo final entre parênteses do título dos perfis.
        for (int index = 0; index < result.length(); index++) {
            JSONObject item = result.getJSONObject(index);
            String profileId = item.optString("id");
            if (!profileId.startsWith("arc-profile-")) continue;
            String title = item.optString("title");
            // Example: Arcade Classics (Beta) becomes Arcade Classics; marker > 0 leaves titles
            // that begin with the bracket untouched.
            int marker = title.lastIndexOf(" (");
            if (marker > 0 && title.endsWith(")")) {
                item.put("title", title.substring(0, marker));
            }
        }
        LoadingScene.rememberConsoles(context, result);
        return result;
    }

    /**
     * cloud: sections query CatalogRepository and enrich the results; any other section builds a
     * /v1/library/games query from the section id, search text, page and availability mode, 60
     * games per page.
     */
    public static JSONObject page(Context context, JSONObject section,
                                  String search, String availability, int page)
            throws Exception {
        if (section.getString("id").startsWith("cloud:")) {
            JSONObject value = CatalogRepository.page(context, search,
                    section.optString("console", "Todos"), availability, page);
            var games = value.getJSONArray("games");
            var details = new HashMap<String, JSONObject>();
            // Details for the whole page come from one batched request of comma-joined ids; any
            // failure leaves the games without details instead of failing the page.
            if (games.length() > 0) {
                try {
                    var ids = new StringBuilder();
                    for (int i = 0; i < games.length(); i++) {
                        if (i > 0) ids.append(",");
                        ids.append(games.getJSONObject(i).getString("id"));
                    }
                    var detailed = cached(context,
                            "/v1/library/games?ids=" + URLEncoder.encode(ids.toString(), "UTF-8"))
                            .getJSONArray("games");
                    for (int i = 0; i < detailed.length(); i++) {
                        details.put(detailed.getJSONObject(i).optString("package_id"),
                                detailed.getJSONObject(i));
                    }
                } catch (Exception ignored) { }
            }
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                // package_id falls back to the game id when absent.
                game.put("package_id", game.optString("package_id", game.getString("id")));
                JSONObject media = game.optJSONObject("media");
                if (media == null) media = new JSONObject();
                // cover_object overrides any cover already in media with a content path.
                if (game.has("cover_object")) {
                    media.put("cover", new JSONObject().put("path", "/v1/content/"
                            + game.getString("cover_object")));
                }
                // Details are stored and looked up under package_id; when one is found, its media,
                // if it has any, replaces the media built above, cover included.
                JSONObject detail = details.get(game.getString("package_id"));
                if (detail != null) {
                    for (String field : new String[] {"year", "publisher",
                            "developer", "genre", "players", "description"}) {
                        if (detail.has(field)) game.put(field, detail.opt(field));
                    }
                    JSONObject detailMedia = detail.optJSONObject("media");
                    if (detailMedia != null) media = detailMedia;
                }
                game.put("media", media).put("availability", "local-package");
            }
            return value;
        }
        String id = section.getString("id");
        // personal: sections work on a copy, so the caller's object is unchanged; game_ids come
        // from the account's stored string set, named by the id text after the nine-character
        // personal: prefix.
        if (id.startsWith("personal:")) {
            JSONObject copy = new JSONObject(section.toString());
            Set<String> set = Store.prefs(context).getStringSet(
                    "collection:" + Store.prefs(context).getString("account", "") + ":" +
                            id.substring(9),
                    Collections.emptySet());
            section = copy.put("game_ids", new JSONArray(set));
        }
        // Section, collection and personal ids are not profiles, so they query with an empty
        // profile; any other id is sent as the profile.
        boolean profile = id.startsWith("section:") || id.startsWith("collection:")
                || id.startsWith("personal:");
        // Recently played and favorites force their own mode, whatever availability was passed in.
        String mode = id.equals("section:recentlyplayed") ? "recent" : availability;
        if (id.equals("section:favorites")) mode = "favorite";
        String value = "";
        if (!profile) value = id;
        // Suggestions use the profile of the most recently played game, found as this account's
        // recent: preference with the largest Long value.
        if (id.equals("section:suggestions")) {
            String prefix = "recent:" + Store.prefs(context).getString("account", "") + ":";
            long best = 0;
            String recent = "";
            for (var entry : Store.prefs(context).getAll().entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Long
                        && (Long) entry.getValue() > best) {
                    best = (Long) entry.getValue();
                    recent = entry.getKey().substring(prefix.length());
                }
            }
            if (!recent.isEmpty()) {
                var recentGame = cached(context, "/v1/library/games?ids=" +
                        URLEncoder.encode(recent, "UTF-8")).getJSONArray("games");
                if (recentGame.length() > 0) value = recentGame.getJSONObject(0)
                        .optString("profile");
            }
        }
        // page counts from 0, so page 2 requests offset 120 with limit 60.
        var path = "/v1/library/games?profile=" + URLEncoder.encode(value, "UTF-8")
                + "&q=" + URLEncoder.encode(search, "UTF-8")
                + "&offset=" + page * 60 + "&limit=60";
        // An explicit id list replaces the availability filter; an empty list returns no games
        // without a request.
        if (section.has("game_ids")) {
            JSONArray ids = section.getJSONArray("game_ids");
            if (ids.length() == 0) return new JSONObject()
                    .put("games", new JSONArray()).put("total", 0);
            var joined = new ArrayList<String>();
            for (int i = 0; i < ids.length(); i++) joined.add(ids.getString(i));
            path += "&ids=" + URLEncoder.encode(String.join(",", joined), "UTF-8");
        }
        if (!mode.equals("all") && !section.has("game_ids")) {
            var ids = new LinkedHashSet<String>();
            String account = Store.prefs(context).getString("account", "");
            // Downloaded mode lists download directories that hold package.json, skipping names
            // ending in .previous.
            if (mode.equals("downloaded")) {
                var roots = Store.file(context, "downloads").listFiles();
                if (roots != null) {
                    for (File root : roots) {
                        if (new File(root, "package.json").isFile()
                                && !root.getName().endsWith(".previous")) {
                            ids.add(root.getName());
                        }
                    }
                }
            } else {
                String prefix = (mode.equals("recent") ? "recent:" : "favorite:") +
                        account + ":";
                var entries = new ArrayList<>(
                        Store.prefs(context).getAll().entrySet());
                // Recent entries sort newest first by their Long value, with non-Long values as 0;
                // favorites keep map iteration order, and entries stored as false are skipped.
                if (mode.equals("recent")) {
                    entries.sort((left, right) -> Long.compare(
                            left.getValue() instanceof Long ? (Long) left.getValue() : 0,
                            right.getValue() instanceof Long ? (Long) right.getValue() : 0) * -1);
                }
                for (var entry : entries) {
                    if (entry.getKey().startsWith(prefix)
                            && !Boolean.FALSE.equals(entry.getValue())) {
                        ids.add(entry.getKey().substring(prefix.length()));
                    }
                }
            }
            // No matching ids gives an empty page without a network call.
            if (ids.isEmpty()) {
                return new JSONObject().put("games", new JSONArray()).put("total", 0);
            }
            path += "&ids=" + URLEncoder.encode(String.join(",", ids), "UTF-8") +
                    (mode.equals("recent") ? "&order=recent" : "");
        }
        return cached(context, path);
    }
}
