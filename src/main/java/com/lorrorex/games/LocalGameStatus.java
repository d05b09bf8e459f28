/*
 * Decides, for one game, which local package manifest applies, whether the game can be continued
 * from an engine save, and which numbered save slots exist. find chooses between the package id
 * and the cloud id by recent-play timestamps and tries each in turn. read loads package.json or
 * its .previous copy, finds the entrypoint's hash and runs the manifest through LocalPerformance
 * to pick the engine. It then checks save metadata files against that hash, the engine version and
 * the device ABI. Parsed manifests are cached by path and re-read when the file's time or size
 * changes.
 */
package com.lorrorex.games;

/** Reads the locally stored package manifest and save-state status of a game. */
final class LocalGameStatus {
    final org.json.JSONObject manifest;
    /**
     * True only when the engine save or its .previous copy matches the current ROM hash, engine
     * version and primary ABI.
     */
    final boolean continuing;
    final String unavailable;
    /**
     * Maps slot number to display name, filled in slot order 1 to 3. Only slots whose metadata
     * matches and that have a name are present.
     */
    final java.util.LinkedHashMap<Integer, String> slots = new java.util.LinkedHashMap<>();

    private LocalGameStatus(org.json.JSONObject manifest, boolean continuing, String unavailable) {
        this.manifest = manifest;
        this.continuing = continuing;
        this.unavailable = unavailable;
    }

    /**
     * Holds up to 128 parsed manifests, keyed by absolute path.
     */
    private static final android.util.LruCache<String, Cached> cache =
            new android.util.LruCache<>(128);

    private static final class Cached {
        final long modified;
        final long size;
        final org.json.JSONObject value;
        Cached(java.io.File file, org.json.JSONObject value) {
            modified = file.lastModified();
            size = file.length();
            this.value = value;
        }
    }

    /**
     * Synchronized so that lookup, parse and insert act as one step. A cached entry is reused only
     * if modification time and length are unchanged. Every caller gets the same JSONObject, so it
     * must not be modified.
     */
    private static synchronized org.json.JSONObject metadata(java.io.File file) throws Exception {
        String key = file.getAbsolutePath();
        Cached cached = cache.get(key);
        if (cached != null && cached.modified == file.lastModified() && cached.size == file.length()) {
            return cached.value;
        }
        org.json.JSONObject value = Store.json(file);
        cache.put(key, new Cached(file, value));
        return value;
    }

    static LocalGameStatus find(
            android.content.Context context, org.json.JSONObject game) throws Exception {
        String id = game.optString("package_id");
        String cloudId = game.optString("id");
        String account = Store.prefs(context).getString("account", "");
        // When the cloud id was played more recently than the package id, the two are swapped so
        // the cloud id is tried first. Missing timestamps count as 0, so a tie keeps the package
        // id first. For example, cloud 200 against package 100 reads the cloud id, then the
        // package id.
        if (!cloudId.equals(id) && Store.prefs(context).getLong("recent:" + account + ":" + cloudId, 0L)
                > Store.prefs(context).getLong("recent:" + account + ":" + id, 0L)) {
            String selected = id;
            id = cloudId;
            cloudId = selected;
        }
        LocalGameStatus status = read(context, id);
        return status != null ? status : read(context, cloudId);
    }

    private static LocalGameStatus read(
            android.content.Context context, String id) throws Exception {
        if (id.isEmpty()) return null;
        java.io.File root;
        try {
            root = Packages.directory(context, id);
        } catch (GameStorage.Unavailable unavailable) {
            org.json.JSONObject remembered = GameStorage.remembered(context, id);
            return remembered == null ? null :
                    new LocalGameStatus(remembered, false, unavailable.getMessage());
        }
        java.io.File manifestFile = new java.io.File(root, "package.json");
        if (!manifestFile.isFile()) {
            // Falls back to the .previous directory when the current directory has no manifest.
            root = new java.io.File(root.getPath() + ".previous");
            manifestFile = new java.io.File(root, "package.json");
            if (!manifestFile.isFile()) return null;
        }
        org.json.JSONObject manifest = metadata(manifestFile);
        if (!id.equals(manifest.optString("id"))) {
            throw new java.io.IOException("Identificação local do pacote inconsistente");
        }
        String primary = manifest.getString("entrypoint");
        String hash = "";
        org.json.JSONArray files = manifest.getJSONArray("files");
        // Searches the top-level files and their extract children for the entrypoint path; a later
        // match overwrites an earlier hash.
        for (int i = 0; i < files.length(); i++) {
            org.json.JSONObject file = files.getJSONObject(i);
            if (primary.equals(file.optString("path"))) hash = file.optString("sha256");
            org.json.JSONArray extracted = file.optJSONArray("extract");
            if (extracted != null) for (int j = 0; j < extracted.length(); j++) {
                org.json.JSONObject child = extracted.getJSONObject(j);
                if (primary.equals(child.optString("path"))) hash = child.optString("sha256");
            }
        }
        org.json.JSONObject applied = LocalPerformance.apply(context, manifest, hash);
        String unavailable = GameEngine.unavailable(context, applied);
        java.util.LinkedHashMap<Integer, String> slots = new java.util.LinkedHashMap<>();
        // Save checks run only when the engine is available and a hash was found, because save
        // metadata is matched on both.
        if (unavailable.isEmpty() && !hash.isEmpty()) {
            GameEngine selected = GameEngine.from(context, applied, Packages.child(root, primary));
            java.io.File engineFile = SaveFiles.engineLocation(context, id, selected);
            for (int slot = 1; slot <= 3; slot++) {
                if (matches(new java.io.File(engineFile.getParentFile(), "slot-" + slot + ".json"),
                        hash, selected.version())) {
                    String name = SaveFiles.slotName(context, id, selected, slot);
                    if (name != null) slots.put(slot, name);
                }
            }
            if (matches(engineFile, hash, selected.version()) || matches(
                    new java.io.File(engineFile.getPath() + ".previous"), hash, selected.version())) {
                LocalGameStatus status = new LocalGameStatus(manifest, true, unavailable);
                status.slots.putAll(slots);
                return status;
            }
        }
        LocalGameStatus status = new LocalGameStatus(manifest, false, unavailable);
        status.slots.putAll(slots);
        return status;
    }

    private static boolean matches(
            java.io.File file, String rom, String engine) {
        if (!file.isFile()) return false;
        try (android.util.JsonReader reader = new android.util.JsonReader(
                new java.io.InputStreamReader(new java.io.FileInputStream(file), "UTF-8"))) {
            String foundEngine = null;
            String foundRom = null;
            String foundAbi = null;
            reader.beginObject();
            // Streams the top-level object, skips other values, and stops once engine, rom and abi
            // have all been seen. A missing file, malformed JSON or an unexpected token type
            // yields false.
            while (reader.hasNext() && (foundEngine == null || foundRom == null || foundAbi == null)) {
                String name = reader.nextName();
                if (name.equals("engine")) foundEngine = reader.nextString();
                else if (name.equals("rom")) foundRom = reader.nextString();
                else if (name.equals("abi")) foundAbi = reader.nextString();
                else reader.skipValue();
            }
            return engine.equals(foundEngine) && rom.equals(foundRom) &&
                    android.os.Build.SUPPORTED_ABIS[0].equals(foundAbi);
        } catch (java.io.IOException | IllegalStateException exception) {
            return false;
        }
    }
}
