/*
 * Moves a game's package folder to another storage location. It copies into a uniquely named
 * staging folder under the target root, renames the stage into place, records the new location,
 * and deletes the source only after that. The Packages class lock and the in-use check keep
 * packages from changing during the move.
 */
package com.lorrorex.games;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;

import org.json.JSONObject;

final class GameMigration {
    static void move(Context c, String id, String location, Packages.Progress progress) throws Exception {
        synchronized (Packages.class) {
            if (Packages.anyInUse()) throw new Packages.InUse();
            if (GameStorage.gameLocation(c, id).equals(location)) return;
            JSONObject manifest = Packages.validate(c, id);
            File source = Packages.directory(c, id), root = GameStorage.resolve(c, location).root,
                target = Packages.child(root, "downloads/" + Store.safeId(id));
            if (target.exists()) throw new IOException("Já existe uma cópia no destino; nenhuma foi sobrescrita.");
            File stage = Packages.child(root, "migration/" + id + "-" + UUID.randomUUID());
            long total = StorageActivity.bytes(source);
            // The target needs the game's size plus a 16 MiB margin free.
            if (StorageBudget.available(root) < 16777216L
                + total) throw new IOException("Espaço insuficiente no destino");
            if (!stage.mkdirs()) throw new IOException("Falha ao criar área de migração");
            long[] done = {0};
            try {
                VerifiedGameCopy.copy(source.getCanonicalFile(), stage.getCanonicalFile(), total, done,
                    progress::update);
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Migração cancelada");
                GameStorage.resolve(c, location); target.getParentFile().mkdirs();
                if (!stage.renameTo(target)) throw new IOException("Falha ao finalizar cópia");
                GameStorage.remember(c, id, manifest);
                if (!Store.prefs(c).edit().putString("game-location:" + id, location).commit())
                    throw new IOException("Cópia preservada; falha ao atualizar localização. Origem mantida.");
            } catch (Throwable copyError) {
                if (stage.exists()) Store.deleteTree(stage); throw copyError;
            }
            // Deleting the source comes last, so a cleanup failure is reported while the game
            // already lives at the new location.
            try { Store.deleteTree(source);
            } catch (IOException cleanup) { throw new IOException(
                "Jogo migrado; a cópia antiga foi preservada e pode ser removida depois.", cleanup); }
        }
    }
}
