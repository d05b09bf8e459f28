/*
 * The panel stand-in's catalogue, package and file endpoints, and the update server's, read from
 * its data folder: catalog.json (systems, theme, playlist, games, packages, media), objects/ (the
 * bytes behind every file and medium) and update.json.
 */
package com.lorrorex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.json.JSONObject;

final class PanelCatalog {
    private final File data;
    private final SecureRandom random;

    PanelCatalog(File data, SecureRandom random) {
        this.data = data;
        this.random = random;
    }

    JSONObject route(String method, String path, String target, JSONObject request, JSONObject account)
            throws Exception {
        throw new PanelServer.Refusal(404, "Rota desconhecida: " + method + " " + path, "not_found");
    }

    void content(HttpExchange exchange, String object) throws Exception {
        File file = new File(data, "objects/" + object);
        if (!object.matches("[A-Za-z0-9._-]+") || !file.isFile())
            throw new PanelServer.Refusal(404, "Objeto inexistente.", "not_found");
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** GET /v1/app/update: update.json as it stands; GET /updates/<sha>.apk: the file it names. */
    void update(HttpExchange exchange, String target) throws Exception {
        JSONObject update = PanelServer.json(new File(data, "update.json"));
        if (target.equals("/v1/app/update")) {
            PanelServer.send(exchange, 200, update);
            return;
        }
        String file = update.optString("file");
        if (!file.isEmpty() && target.equals("/updates/" + update.optString("sha256") + ".apk")) {
            content(exchange, file);
            return;
        }
        PanelServer.send(exchange, 404, PanelServer.error("Arquivo inexistente.", "not_found"));
    }
}
