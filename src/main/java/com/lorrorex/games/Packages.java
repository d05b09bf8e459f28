/*
 * Installs, verifies, tracks use of and removes downloaded game packages, each in a directory
 * chosen by GameStorage. download stages files in a separate directory and reuses whatever is
 * already valid. It then extracts archives, checks dependencies, writes package.json and swaps
 * staging into place, keeping the old copy as a .previous sibling until the swap succeeds. acquire
 * validates a package and returns a Use handle that holds a reference count. download and remove
 * refuse to act while any count is held, and the static synchronized entry points run one at a
 * time.
 */
package com.lorrorex.games;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Packages {
    /**
     * Open Use count per canonical package directory; an entry exists only while its count is at
     * least 1.
     */
    private static final ConcurrentHashMap<String, Integer> active = new ConcurrentHashMap<>();

    static boolean anyInUse() { return !active.isEmpty(); }

    public static final class Use implements AutoCloseable {
        public final JSONObject game;
        private final String path;
        private boolean closed;

        private Use(JSONObject game, String path) { this.game = game; this.path = path; }

        @Override
        public synchronized void close() {
            // Repeated close calls do nothing, so one handle never decrements the shared count
            // twice.
            if (closed) return;
            closed = true;
            // Returning null removes the mapping, so closing the last handle (count 1) drops the
            // key instead of leaving 0.
            active.computeIfPresent(path, (key, value) -> value <= 1 ? null : value - 1);
        }
    }

    public static final class InUse extends IOException {
        InUse() { super("Feche o jogo antes de substituir ou remover seu download."); }
    }

    public static synchronized Use acquire(Context c, String id) throws Exception {
        // Validation runs before counting, so a package that fails verification throws and no
        // count is taken.
        JSONObject game = validate(c, id);
        // Canonical path, so different spellings of the same directory share one counter.
        String key = directory(c, id).getCanonicalPath();
        active.merge(key, 1, Integer::sum);
        return new Use(game, key);
    }

    private static void requireUnused(Context c, String id) throws Exception {
        String key = directory(c, id).getCanonicalPath();
        if (active.getOrDefault(key, 0) > 0) throw new InUse();
    }

    public static File directory(Context c, String id) throws Exception {
        return GameStorage.directory(c, id);
    }
    /**
     * Installed means package.json exists either in the directory or in the .previous sibling left
     * by an interrupted update.
     */
    public static boolean installed(Context c, String id) {
        try {
            File dir = directory(c, id);
            return new File(dir, "package.json").isFile()
                    || new File(dir.getPath() + ".previous/package.json").isFile();
        } catch (GameStorage.Unavailable missing) {
            // When storage is unavailable, falls back to GameStorage's remembered record; any
            // failure there reports not installed.
            try { return GameStorage.remembered(c, id) != null; }
            catch (Exception ignored) { return false; }
        } catch (Exception ignored) { return false; }
    }

    public static synchronized void remove(Context c, String id) throws Exception {
        requireUnused(c, id);
        File dir = directory(c, id);
        Store.deleteTree(dir);
        Store.deleteTree(new File(dir.getPath() + ".previous"));
        Store.deleteTree(Store.file(c, "storage-index/" + Store.safeId(id) + ".json"));
        // commit writes synchronously, so the location preference is gone by the time remove
        // returns.
        Store.prefs(c).edit().remove("game-location:" + id).commit();
    }

    static File child(File root, String relative) throws Exception {
        // Rejects empty, absolute, backslash and colon paths up front; the canonical check then
        // catches ".." or links that resolve outside root.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\")
                || relative.contains(":")) throw new IOException("Caminho de pacote inválido");
        File result = new File(root, relative);
        // The trailing separator stops a sibling such as /x/pkg2 passing for root /x/pkg. A
        // relative path of "." resolves to root itself and also fails.
        String base = root.getCanonicalPath() + File.separator;
        if (!result.getCanonicalPath().startsWith(base))
            throw new IOException("Caminho fora do pacote");
        return result;
    }

    public interface Progress {
        /**
         * Receives cumulative bytes for the whole package and the package total, not per-file
         * values.
         */
        void update(long downloaded, long total);
        default void state(String value) {}
    }

    /**
     * Steps run in order: validate the manifest, check space, write intent.json, fetch or reuse
     * files, extract, check dependencies, write package.json, then swap into place. Any throw
     * before the swap leaves the installed package as it was.
     */
    public static synchronized void download(Context c, JSONObject manifest, Progress progress)
            throws Exception {
        String id = Store.safeId(manifest.getString("id"));
        GameStorage.reserve(c, id);
        requireUnused(c, id);
        if (manifest.getInt("version") < 1) throw new IOException("Versão inválida");
        // manifest_id is optional, but when present it must be 64 lowercase hex characters. It
        // also names the staging directory, which falls back to the version number.
        if (manifest.has("manifest_id")
                && !manifest.getString("manifest_id").matches("[a-f0-9]{64}"))
            throw new IOException("Revisão inválida");
        File dir = directory(c, id);
        File staging = GameStorage.stage(c, id, manifest.optString("manifest_id",
                Integer.toString(manifest.getInt("version"))));
        staging.mkdirs();
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() < 1 || files.length() > 64) throw new IOException("Pacote inválido");
        Set<String> declared = new HashSet<>();
        long total = 0, needed = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            long expectedSize = file.getLong("size");
            // Each path may appear once, and each size must lie between 1 byte and 4 GiB.
            if (!declared.add(path) || expectedSize < 1
                    || expectedSize > 4L * 1024 * 1024 * 1024
                    || !file.getString("sha256").matches("[a-f0-9]{64}"))
                throw new IOException("Manifesto inválido");
            File prepared = child(staging, path + ".part");
            // A leftover .part shortens what remains: size 100 with 40 bytes already in the part
            // leaves 60.
            long remaining = Math.max(0, expectedSize - prepared.length());
            total = Math.addExact(total, expectedSize);
            File output = child(staging, path), channel = child(dir, path);
            // Files already valid in staging or in the installed directory, and bios files
            // available as shared objects, add nothing to needed.
            if (!valid(output, file) && !valid(channel, file)
                    && !("bios".equals(file.optString("role"))
                    && SharedObjects.available(c, file)))
                needed = needed + remaining;
        }
        for (int i = 0; i < files.length(); i++) {
            JSONArray outputs = files.getJSONObject(i).optJSONArray("extract");
            if (outputs == null) continue;
            for (int j = 0; j < outputs.length(); j++) {
                JSONObject output = outputs.getJSONObject(j);
                String path = output.getString("path");
                long size = output.getLong("size");
                // Called only for its checks, so an extract path that escapes staging throws
                // before anything is written.
                child(staging, path);
                // Extract paths share the declared set with file paths, so no output may collide
                // with a downloaded file or another output.
                if (!declared.add(path) || size < 1 || size > 4L * 1024 * 1024 * 1024
                        || !output.getString("sha256").matches("[a-f0-9]{64}"))
                    throw new IOException("Manifesto de extração inválido");
                // Extracted outputs always count at full size, even if they already exist.
                needed = Math.addExact(needed, size);
            }
        }
        for (String path : declared) {
            if (path.equals("package.json") || path.equals("intent.json")
                    || path.endsWith(".part") || path.contains("//")
                    || path.startsWith("./") || path.contains("/./") || path.contains(".."))
                throw new IOException("Caminho reservado ou ambíguo");
            // A path that is also the parent of another, such as a and a/b, would have to be both
            // a file and a directory.
            for (String other : declared)
                if (other.startsWith(path + "/")) throw new IOException("Conflito de caminhos");
        }
        // The entrypoint may be any declared path, including an extract output.
        if (!declared.contains(manifest.getString("entrypoint")))
            throw new IOException("Entrada ausente");
        if (StorageBudget.available(staging) < needed + 16L * 1024 * 1024)
            throw new IOException("Espaço insuficiente");
        // intent.json holds the manifest minus download_url and expires_at, written before any
        // file is fetched and deleted once package.json exists.
        JSONObject intent = new JSONObject(manifest.toString());
        for (int i = 0; i < intent.getJSONArray("files").length(); i++) {
            intent.getJSONArray("files").getJSONObject(i).remove("download_url");
            intent.getJSONArray("files").getJSONObject(i).remove("expires_at");
        }
        Store.atomic(new File(staging, "intent.json"), intent.toString().getBytes("UTF-8"));
        long done = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            File out = child(staging, file.getString("path"));
            File part = child(staging, file.getString("path") + ".part");
            out.getParentFile().mkdirs();
            long size = file.getLong("size");
            String expected = file.getString("sha256");
            // Reuse order: a valid staged file, then a valid installed copy, then a shared bios
            // object, and only then a download; done advances for each so progress still reaches
            // total.
            if (valid(out, file)) {
                if ("bios".equals(file.optString("role")))
                    SharedObjects.retain(c, file, out);
                done += size;
                progress.update(done, total);
                continue;
            }
            File channel = child(dir, file.getString("path"));
            if (valid(channel, file)) {
                // A stale staged file is removed before the installed copy is materialized in its
                // place.
                if (out.exists()) out.delete();
                SharedObjects.materialize(channel, out, file);
                if ("bios".equals(file.optString("role")))
                    SharedObjects.retain(c, file, out);
                done += size;
                progress.update(done, total);
                continue;
            }
            if ("bios".equals(file.optString("role"))
                    && SharedObjects.linkIfPresent(c, file, out)) {
                done += size;
                progress.update(done, total);
                continue;
            }
            ObjectDownload.fetch(c, manifest, file, part, done, total, progress);
            // A mismatching part is deleted so the next attempt starts from zero instead of
            // resuming bad bytes.
            if (part.length() != size || !Store.sha(part).equals(expected)) {
                part.delete();
                throw new IOException("SHA-256 ou tamanho divergente; arquivo descartado");
            }
            if (out.exists() && !out.delete())
                throw new IOException("Falha ao substituir arquivo");
            // The verified part replaces the output by rename, so out never holds a partially
            // written file.
            if (!part.renameTo(out)) throw new IOException("Falha ao finalizar arquivo");
            if ("bios".equals(file.optString("role"))) SharedObjects.retain(c, file, out);
            done += size;
            progress.update(done, total);
        }
        progress.state("verifying");
        // Extraction waits until every file is downloaded and verified.
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            JSONArray outputs = file.optJSONArray("extract");
            if (outputs != null)
                SafeZip.extract(child(staging, file.getString("path")), staging, outputs);
        }
        checkDependencies(manifest, staging);
        // An interrupt stops here, before the installed directory is touched, leaving staging in
        // place.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Download pausado antes da instalação");
        JSONObject descriptor = new JSONObject(manifest.toString());
        JSONArray descriptorFiles = descriptor.getJSONArray("files");
        for (int i = 0; i < descriptorFiles.length(); i++) {
            descriptorFiles.getJSONObject(i).remove("download_url");
            descriptorFiles.getJSONObject(i).remove("expires_at");
        }
        // package.json is written last in staging, and its presence is what installed() looks for.
        Store.atomic(new File(staging, "package.json"),
                descriptor.toString().getBytes("UTF-8"));
        new File(staging, "intent.json").delete();
        File previous = new File(dir.getPath() + ".previous");
        dir.getParentFile().mkdirs();
        // The sequence drops an old .previous, moves the current install to .previous, moves
        // staging into place, then deletes .previous. If the staging rename fails, the old install
        // is moved back.
        if (previous.exists()) Store.deleteTree(previous);
        if (dir.exists() && !dir.renameTo(previous))
            throw new IOException("Falha ao preparar atualização");
        if (!staging.renameTo(dir)) {
            if (previous.exists()) previous.renameTo(dir);
            throw new IOException("Falha ao instalar pacote");
        }
        // The descriptor is recorded with GameStorage only after the swap succeeds.
        GameStorage.remember(c, id, descriptor);
        if (previous.exists()) Store.deleteTree(previous);
    }

    private static boolean valid(File file, JSONObject descriptor) throws Exception {
        // Size is compared first, so && skips hashing a wrong-sized or missing file.
        return file.isFile() && file.length() == descriptor.getLong("size")
                && Store.sha(file).equals(descriptor.getString("sha256"));
    }

    private static void checkDependencies(JSONObject manifest, File dir) throws Exception {
        JSONArray dependencies = manifest.optJSONArray("dependencies");
        if (dependencies == null) return;
        for (int i = 0; i < dependencies.length(); i++) {
            JSONObject dependency = dependencies.getJSONObject(i);
            // Optional dependencies are skipped; required ones must exist and match their SHA-256,
            // with no size check.
            if (dependency.optBoolean("optional", false)) continue;
            File output = child(dir, dependency.getString("path"));
            if (!output.isFile() || !Store.sha(output)
                    .equals(dependency.getString("sha256")))
                throw new IOException("Dependência ausente ou incompatível: "
                        + dependency.optString("id", dependency.optString("path")));
        }
    }

    public static synchronized JSONObject validate(Context c, String id) throws Exception {
        File dir = directory(c, id);
        File previous = new File(dir.getPath() + ".previous");
        // Recovers from an interrupted swap: when the current directory is missing, the .previous
        // copy is moved back before reading.
        if (!dir.exists() && previous.exists()) previous.renameTo(dir);
        JSONObject manifest = Store.json(new File(dir, "package.json"));
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            File output = child(dir, file.getString("path"));
            // File.length() returns 0 for a missing file, which can never match a size download
            // accepted.
            if (output.length() != file.getLong("size")
                    || !Store.sha(output).equals(file.getString("sha256")))
                throw new IOException("Pacote alterado ou incompleto; baixe novamente");
            JSONArray extracted = file.optJSONArray("extract");
            if (extracted == null) continue;
            for (int j = 0; j < extracted.length(); j++) {
                JSONObject extractOutput = extracted.getJSONObject(j);
                File derived = child(dir, extractOutput.getString("path"));
                // Extract outputs are re-hashed too, so every call reads the whole package from
                // disk.
                if (derived.length() != extractOutput.getLong("size")
                        || !Store.sha(derived).equals(extractOutput.getString("sha256")))
                    throw new IOException("Arquivo extraído incompleto");
            }
        }
        checkDependencies(manifest, dir);
        return manifest;
    }
}
