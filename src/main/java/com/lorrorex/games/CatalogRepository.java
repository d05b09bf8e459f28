/*
 * Builds one JSON page of up to 60 games for a query, console and kind. Favorites and recents come
 * from preference keys scoped to the account; downloaded games come from local package.json
 * manifests and are filtered and paged here. Every other request goes to the /v1/catalog endpoint.
 * The response is cached on disk under a hash of account, device and path, reused for 30 seconds
 * while a session remains, and returned marked offline when the call fails. The cache directory is
 * trimmed after each save.
 */
package com.lorrorex.games;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogRepository {
    public static JSONObject page(Context context, String query, String console, String kind, int page) throws Exception {
        String account = Store.prefs(context).getString("account", "");
        Set<String> ids = new LinkedHashSet<>();
        // For account "a1" and kind "recent" the prefix is "recent:a1:". Every kind other than
        // "recent" gets the favorite prefix, but ids are only gathered for "favorite" and
        // "recent".
        String prefix = (kind.equals("recent") ? "recent:" : "favorite:") + account + ":";
        var values = new ArrayList<>(Store.prefs(context).getAll().entrySet());
        if (kind.equals("recent")) {
            // Sorts newest first by the stored Long value. Non-Long values count as 0 and sink to
            // the end, and favorites keep the map's iteration order.
            values.sort((a, b) -> Long.compare(b.getValue() instanceof Long ? (Long)b.getValue() : 0L,
                a.getValue() instanceof Long ? (Long)a.getValue() : 0L));
        }
        if (kind.equals("favorite") || kind.equals("recent")) {
            // Entries stored as false are skipped, and the LinkedHashSet drops duplicates while
            // keeping the sorted order.
            for (var entry : values) if (entry.getKey().startsWith(prefix) && !Boolean.FALSE.equals(entry.getValue())) ids.add(entry.getKey().substring(prefix.length()));
        }
        if (kind.equals("downloaded")) {
            var list = new ArrayList<JSONObject>();
            var roots = Store.file(context, "downloads").listFiles();
            // Folders ending in ".previous" are skipped, and a folder whose manifest fails to read
            // is silently left out.
            if (roots != null) for (var root : roots) if (!root.getName().endsWith(".previous")) try {
                var manifest = Store.json(new File(root, "package.json"));
                if (manifest.optString("title").toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT))
                    && (console.equals("Todos") || console.equals(manifest.optString("console")))) list.add(manifest);
            } catch (Exception ignored) {}
            list.sort(Comparator.comparing((JSONObject g) -> g.optString("title")));
            // Page 2 gives start 120 and items 120–179. A page past the end yields an empty games
            // array but still reports the full total.
            var out = new JSONArray(); int start = page * 60; for (int i = start; i < Math.min(list.size(), start + 60); i++) out.put(list.get(i));
            return new JSONObject().put("games", out).put("total", list.size()).put("offset", start);
        }
        // With no ids there is no network call; otherwise the request would carry no ids filter
        // and return the unfiltered catalog.
        if ((kind.equals("favorite") || kind.equals("recent")) && ids.isEmpty()) return new JSONObject().put("games", new JSONArray()).put("total", 0);
        String path = "/v1/catalog?limit=60&offset=" + (page * 60) + "&q=" + java.net.URLEncoder.encode(query, "UTF-8") +
            "&console=" + java.net.URLEncoder.encode(console.equals("Todos") ? "" : console, "UTF-8");
        if (!ids.isEmpty()) path += "&ids=" + java.net.URLEncoder.encode(String.join(",", ids), "UTF-8");
        File cache = Store.file(context, "catalog-pages/" + Store.sha(("https://catalog-host.example:" + account + ":" + Store.prefs(context).getString("device", "") + path).getBytes("UTF-8")) + ".json");
        // Reuse a page cached in the last 30 seconds while the session is still active.
        if (cache.isFile() && Session.remaining(context) > 0 && System.currentTimeMillis() - cache.lastModified() < 30_000)
            return Store.json(cache);
        try {
            var response = Api.call(context, "GET", path, null);
            Store.atomic(cache, response.toString().getBytes("UTF-8"));
            trim(cache.getParentFile());
            return response;
        } catch (Exception e) {
            // A rejected credential must not silently show cached content as if the
            // server still recognized the session.
            if (e instanceof Api.Failure f && (f.status == 401 || f.status == 403)) throw e;
            // Any other failure falls back to the cached copy whatever its age, flagged offline;
            // with no cache the error propagates.
            if (!cache.exists()) throw e; return Store.json(cache).put("offline", true);
        }
    }
    private static synchronized void trim(File directory) {
        var files = directory.listFiles(); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0; for (var file : files) size += file.length(); int oldest = 0;
        // Deletes the least recently modified files until at most 16 remain and the total is at
        // most 4 MiB. The index advances even when a delete fails, so the loop always ends.
        while (oldest < files.length && (files.length - oldest > 16 || size > 4 * 1024 * 1024)) {
            var file = files[oldest++]; var length = file.length(); if (file.delete()) size -= length;
        }
    }
}
