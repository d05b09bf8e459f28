/*
 * The store of shared dependency files (role "bios"), one object per SHA-256 under
 * files/shared/<sha256>. A package's copy shares the object's bytes by hard link where the
 * filesystem allows it and by a verified copy where it doesn't (a removable volume or a document
 * tree). cleanUnused drops the objects that no installed package and no incomplete download
 * (its intent.json) still names.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedObjects {
    private static File object(Context c, JSONObject file) throws Exception {
        String sha = file.getString("sha256");
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Manifesto inválido");
        return Store.file(c, "shared/" + sha);
    }

    private static boolean matches(File f, JSONObject file) throws Exception {
        return f.isFile() && f.length() == file.getLong("size")
            && Store.sha(f).equals(file.getString("sha256"));
    }

    /** True when the object is stored at the declared size; the hash is checked on use. */
    static boolean available(Context c, JSONObject file) throws Exception {
        File f = object(c, file);
        return f.isFile() && f.length() == file.getLong("size");
    }

    /** Puts a verified package file into the store, unless the store already holds it. */
    static void retain(Context c, JSONObject file, File out) throws Exception {
        File f = object(c, file);
        if (matches(f, file) || !matches(out, file)) return;
        f.getParentFile().mkdirs();
        try {
            share(out, f, file);
        } catch (IOException ignored) {
            // Best effort: the package itself is complete without the shared copy.
        }
    }

    /** Makes out hold the installed copy channel, which stays where it is. */
    static void materialize(File channel, File out, JSONObject file) throws Exception {
        share(channel, out, file);
    }

    /** Fills out from a verified stored object; false when there is none to use. */
    static boolean linkIfPresent(Context c, JSONObject file, File out) throws Exception {
        File f = object(c, file);
        if (!matches(f, file)) return false;
        share(f, out, file);
        return true;
    }

    static void cleanUnused(Context c) throws Exception {
        Set<String> used = new HashSet<>();
        for (File root : GameStorage.roots(c)) {
            collect(new File(root, "downloads"), "package.json", used);
            collect(new File(root, "pending"), "intent.json", used);
        }
        File[] objects = Store.file(c, "shared").listFiles();
        if (objects == null) return;
        for (File f : objects) if (!used.contains(f.getName())) Store.deleteTree(f);
    }

    private static void collect(File dir, String name, Set<String> used) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            try {
                JSONArray files = Store.json(new File(entry, name)).getJSONArray("files");
                for (int i = 0; i < files.length(); i++)
                    used.add(files.getJSONObject(i).getString("sha256"));
            } catch (Exception unreadable) {
                // No manifest here: nothing it names.
            }
        }
    }

    /** Hard link where possible, else a copy checked by size and SHA-256 before it is kept. */
    private static void share(File from, File to, JSONObject file) throws Exception {
        to.delete();
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Files.createLink(to.toPath(), from.toPath());
                return;
            } catch (IOException | UnsupportedOperationException crossDevice) {
                // Another filesystem: copy instead.
            }
        }
        File copy = new File(to.getPath() + ".copy");
        Files.copy(from.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!matches(copy, file)) {
            copy.delete();
            throw new IOException("SHA-256 ou tamanho divergente; arquivo descartado");
        }
        if (!copy.renameTo(to)) throw new IOException("Falha ao finalizar arquivo");
    }

    private SharedObjects() {}
}
