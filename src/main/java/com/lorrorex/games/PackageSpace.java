/*
 * Estimates the storage a game package needs, working from the file list in the game's JSON. The
 * download size sums the declared file sizes. The required total also adds extracted output sizes
 * and a fixed margin, and both sums use overflow-exact addition. Free space is read from the root
 * of the storage location the game will actually use.
 */
package com.lorrorex.games;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageSpace {
    /** Returns download bytes, required bytes (including a 16 MiB margin) and available bytes for the effective destination. */
    public static long[] estimate(Context context, JSONObject game) throws Exception {
        JSONArray files = game.getJSONArray("files");
        // total starts at the 16 MiB margin, 16,777,216 bytes.
        long download = 0, total = 16L * 1024 * 1024;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // A bios file is left out of both sums only when the game's location and the selected
            // storage are both internal and a shared copy is already available.
            if (!("internal".equals(GameStorage.gameLocation(context, game.getString("id")))
                    && "internal".equals(GameStorage.selected(context))
                    && "bios".equals(file.optString("role"))
                    && SharedObjects.available(context, file))) {
                // Math.addExact throws ArithmeticException on overflow rather than wrapping to a
                // negative estimate.
                download = Math.addExact(download, file.getLong("size"));
                total = Math.addExact(total, file.getLong("size"));
            }
            // Extracted outputs add to the required total but never to the download size.
            JSONArray extract = file.optJSONArray("extract");
            if (extract != null) {
                for (int j = 0; j < extract.length(); j++)
                    total = Math.addExact(total, extract.getJSONObject(j).getLong("size"));
            }
        }
        String gameId = game.getString("id");
        // A saved per-game location wins over the selected storage only when its preference key
        // exists.
        String location = Store.prefs(context)
                .contains("game-location:" + gameId)
                ? GameStorage.gameLocation(context, gameId) : GameStorage.selected(context);
        // Result order is download, total, available.
        return new long[]{download, total, StorageBudget.available(
                GameStorage.resolve(context, location).root)};
    }
}
