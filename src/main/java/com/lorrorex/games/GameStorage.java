/*
 * Decides where each game's downloaded files live: in internal app storage, in the app folder on a
 * removable mounted volume, or in a user-picked document tree that can also be reached as a plain
 * filesystem path. A location id is kept in Store.prefs, both as the global selection and, once a
 * download reserves it, per game. resolve turns an id back into a root directory and throws
 * Unavailable when the volume, the grant or the directory is gone. reserve runs inside stage, so a
 * game keeps the destination it started with even if the selection changes later. authorizeTree
 * checks and saves a picked tree, and offer prompts about newly seen removable volumes.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONObject;

final class GameStorage {
    static final String INTERNAL = "internal";
    /**
     * Location ids already prompted about in this process. offer relies on the return value of
     * add, so each id is shown at most once until the process restarts, even after the user picks
     * "decide later".
     */
    private static final Set<String> deferred = new HashSet<>();

    /**
     * Extends IOException, so callers that catch IOException also catch it. It always carries the
     * same user-facing message.
     */
    static final class Unavailable extends IOException {
        Unavailable() {
            super("Armazenamento indisponível. Reconecte o dispositivo e confira a autorização em Armazenamento.");
        }
    }

    /**
     * toString returns only the title, so anything that renders a Location as text shows its
     * readable name.
     */
    static final class Location {
        final String id;
        final String title;
        final File root;

        Location(String id, String title, File root) {
            this.id = id;
            this.title = title;
            this.root = root;
        }

        public String toString() {
            return title;
        }
    }

    /**
     * Internal storage is always the first entry. getExternalFilesDirs yields null for volumes
     * that are not currently available, so those entries are skipped. Each kept external entry is
     * rooted at a games-v1 subfolder inside the app-specific directory.
     */
    static List<Location> available(Context context) {
        List<Location> locations = new ArrayList<>();
        locations.add(new Location(INTERNAL, "Memória interna", context.getFilesDir()));
        StorageManager storage = context.getSystemService(StorageManager.class);

        for (File directory : context.getExternalFilesDirs(null)) {
            if (directory == null) {
                continue;
            }

            StorageVolume volume = storage.getStorageVolume(directory);

            // The UUID becomes the stored id, so a volume without one could never be matched again
            // by resolve. Non-removable primary storage is left out here.
            if (volume != null && volume.isRemovable() && volume.getUuid() != null
                    && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                locations.add(new Location(volume.getUuid(),
                        volume.getDescription(context) + " · pasta do aplicativo",
                        new File(directory, "games-v1")));
            }
        }

        return locations;
    }

    /**
     * Global default destination for new downloads, or INTERNAL when nothing has been saved.
     */
    static String selected(Context context) {
        return Store.prefs(context).getString("game-storage", INTERNAL);
    }

    /**
     * Handles two families of id. For "tree:" ids it requires a persisted read and write grant on
     * the saved URI, and the saved path must be a writable directory on a mounted volume. Any
     * other id must appear in a fresh available() list. Every miss throws Unavailable, so a game
     * assigned to an unplugged card fails instead of falling back to internal storage.
     */
    static Location resolve(Context context, String id) throws Exception {
        if (id.startsWith("tree:")) {
            // An empty default URI never equals a granted URI, so an id with no saved record fails
            // the grant check.
            String uri = Store.prefs(context).getString("storage-uri:" + id, "");
            boolean granted = false;

            for (UriPermission permission
                    : context.getContentResolver().getPersistedUriPermissions()) {
                if (permission.getUri().toString().equals(uri)
                        && permission.isReadPermission()
                        && permission.isWritePermission()) {
                    granted = true;
                }
            }

            if (!granted) {
                throw new Unavailable();
            }

            File root = new File(Store.prefs(context).getString("storage-path:" + id, "/nonexistent"));
            StorageVolume volume = context.getSystemService(StorageManager.class).getStorageVolume(root);

            // Holding the grant alone is not enough, because the root is used through java.io
            // paths. The volume must still be mounted and the directory writable outside the
            // document provider.
            if (volume == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())
                    || !root.isDirectory() || !root.canWrite()) {
                throw new Unavailable();
            }

            return new Location(id, Store.prefs(context).getString(
                    "storage-name:" + id, "Pasta autorizada"), root);
        }

        // available is enumerated again on each call, so the UUID of a removed card is no longer
        // listed and the call reaches the final throw.
        for (Location location : available(context)) {
            if (location.id.equals(id)) {
                // The games-v1 folder is created on first use. An existing directory
                // short-circuits mkdirs.
                if (!location.root.isDirectory() && !location.root.mkdirs()) {
                    throw new Unavailable();
                }

                return location;
            }
        }

        throw new Unavailable();
    }

    /**
     * Returns INTERNAL for a game with no recorded location, so unreserved games are looked up in
     * internal storage.
     */
    static String gameLocation(Context context, String gameId) {
        return Store.prefs(context).getString("game-location:" + gameId, INTERNAL);
    }

    static File directory(Context context, String gameId) throws Exception {
        return Packages.child(resolve(context, gameLocation(context, gameId)).root,
                "downloads/" + Store.safeId(gameId));
    }

    /**
     * Synchronized, so concurrent starts for the same game cannot record two different
     * destinations. On the first call the destination is pinned: INTERNAL if an internal
     * package.json already exists, so an existing install is not split, otherwise the current
     * selection. Later calls return the stored value unchanged.
     */
    static synchronized String reserve(Context context, String gameId) throws Exception {
        String key = "game-location:" + gameId;

        if (!Store.prefs(context).contains(key)) {
            File internal = new File(Store.file(context, "downloads/" + Store.safeId(gameId)),
                    "package.json");
            String location = internal.isFile() ? INTERNAL : selected(context);

            // Called only for its throw. An unavailable destination is therefore never recorded.
            resolve(context, location);

            // commit writes synchronously and reports failure, which is turned into an exception
            // so that a reservation is never assumed.
            if (!Store.prefs(context).edit().putString(key, location).commit()) {
                throw new IOException("Não foi possível registrar o destino");
            }
        }

        return gameLocation(context, gameId);
    }

    /**
     * Staging folder pending/<safeId>-<stageId> under the reserved root. discardPartials removes
     * these pending trees.
     */
    static File stage(Context context, String gameId, String stageId) throws Exception {
        return Packages.child(resolve(context, reserve(context, gameId)).root,
                "pending/" + Store.safeId(gameId) + "-" + stageId);
    }

    /**
     * The index is always written to internal storage, whatever the game's destination, so games()
     * can list games whose files sit on external roots.
     */
    static void remember(Context context, String gameId, JSONObject index) throws Exception {
        Store.atomic(Store.file(context, "storage-index/" + Store.safeId(gameId) + ".json"),
                index.toString().getBytes("UTF-8"));
    }

    /**
     * Returns null when no index has been written for the game.
     */
    static JSONObject remembered(Context context, String gameId) throws Exception {
        File file = Store.file(context, "storage-index/" + Store.safeId(gameId) + ".json");
        return file.isFile() ? Store.json(file) : null;
    }

    /**
     * Returns the union of internal download folders that contain package.json and the base names
     * of index files, deduplicated and sorted by the TreeSet. For example, "abc.json" loses its
     * last five characters and becomes "abc". The entries are the safeId forms, not necessarily
     * the raw game ids.
     */
    static List<String> games(Context context) throws Exception {
        Set<String> identifiers = new TreeSet<>();
        File[] packages = Store.file(context, "downloads").listFiles();

        if (packages != null) {
            for (File directory : packages) {
                if (new File(directory, "package.json").isFile()) {
                    identifiers.add(directory.getName());
                }
            }
        }

        File[] indexes = Store.file(context, "storage-index").listFiles();

        if (indexes != null) {
            for (File index : indexes) {
                if (index.getName().endsWith(".json")) {
                    identifiers.add(index.getName().substring(0, index.getName().length() - 5));
                }
            }
        }

        return new ArrayList<>(identifiers);
    }

    /**
     * Gathers every id in use: INTERNAL, the current selection, and each game's recorded location.
     * Because resolve throws for any unavailable id, one unplugged card makes the whole call fail.
     */
    static List<File> roots(Context context) throws Exception {
        Set<String> ids = new HashSet<>();
        ids.add(INTERNAL);
        ids.add(selected(context));

        for (String key : Store.prefs(context).getAll().keySet()) {
            if (key.startsWith("game-location:")) {
                ids.add(Store.prefs(context).getString(key, INTERNAL));
            }
        }

        List<File> roots = new ArrayList<>();

        for (String id : ids) {
            roots.add(resolve(context, id).root);
        }

        return roots;
    }

    /**
     * Only the pending staging trees are deleted on each root. Completed downloads under
     * downloads/ are left in place.
     */
    static void discardPartials(Context context) throws Exception {
        for (File root : roots(context)) {
            Store.deleteTree(new File(root, "pending"));
        }
    }

    /**
     * Refuses while downloads run or a game is open. The new root must then pass a real write
     * test: create a temp file, write one byte, fsync, and always delete it. Only after that is
     * the selection committed.
     */
    static synchronized void select(Context context, String id) throws Exception {
        if (DownloadRuntime.busy() || Packages.anyInUse()) {
            throw new IOException("Pause os downloads e feche o jogo antes de trocar o destino.");
        }

        File test = File.createTempFile(".write-", ".tmp", resolve(context, id).root);

        try (FileOutputStream output = new FileOutputStream(test)) {
            output.write(1);
            output.getFD().sync();
        } finally {
            test.delete();
        }

        if (!Store.prefs(context).edit().putString("game-storage", id).commit()) {
            throw new IOException("Falha ao salvar destino");
        }
    }

    static String authorizeTree(Activity activity, Intent data) throws Exception {
        Uri treeUri = data.getData();

        if (treeUri == null) {
            throw new IOException("Pasta não selecionada");
        }

        // Masks the result flags to the two grant bits, and both are required. For example, a
        // read-only grant leaves only the read bit, which is not equal to both, so the pick is
        // rejected.
        int permissions = data.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (permissions != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            throw new IOException("Autorize leitura e escrita");
        }

        // Only the external storage provider is accepted, because its document ids are then mapped
        // onto a filesystem path below.
        if (!"com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
            throw new IOException("Este provedor não oferece acesso nativo aos jogos. "
                    + "Escolha a pasta do aplicativo no dispositivo removível.");
        }

        // The id is split at its first colon into a volume part and a relative path. A value of
        // separator below 1 rejects ids with no colon (-1) and ids with an empty volume part (0).
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int separator = documentId.indexOf(':');

        if (separator < 1) {
            throw new IOException("Volume não identificado");
        }

        String volumeId = documentId.substring(0, separator);
        String relativePath = documentId.substring(separator + 1);
        File volumeRoot = null;

        for (File candidate : activity.getExternalFilesDirs(null)) {
            if (candidate == null) {
                continue;
            }

            StorageVolume volume = activity.getSystemService(StorageManager.class)
                    .getStorageVolume(candidate);

            // Volume ids are compared case-insensitively, and only removable volumes can match. A
            // pick on primary storage therefore leaves volumeRoot null.
            if (volume != null && volume.isRemovable()
                    && volumeId.equalsIgnoreCase(volume.getUuid())) {
                volumeRoot = candidate;

                // Climbs from the app-specific files directory (Android/data/<package>/files) up
                // four parents to the volume root. For example,
                // /storage/<volume>/Android/data/<package>/files becomes /storage/<volume>.
                for (int level = 0; level < 4; level++) {
                    volumeRoot = volumeRoot.getParentFile();
                }

                break;
            }
        }

        if (volumeRoot == null) {
            throw new Unavailable();
        }

        // An empty relative path means the user picked the volume root itself.
        File root = relativePath.isEmpty() ? volumeRoot
                : Packages.child(volumeRoot, relativePath);
        // Creates a probe through the document provider, writes its own name into it, and then
        // reads the same file through the derived java.io path. A matching read shows that both
        // views are the same directory. The fsynced append then shows that the path is writable
        // directly. The finally block deletes the probe on success and on failure.
        String probeName = ".lorrorex-probe-" + UUID.randomUUID();
        Uri documents = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        Uri probe = null;

        try {
            probe = DocumentsContract.createDocument(activity.getContentResolver(),
                    documents, "application/octet-stream", probeName);

            if (probe == null) {
                throw new IOException("Não foi possível escrever na pasta");
            }

            try (OutputStream output = activity.getContentResolver().openOutputStream(probe)) {
                if (output == null) {
                    throw new IOException("Sem acesso");
                }

                output.write(probeName.getBytes("UTF-8"));
            }

            File filesystem = new File(root, probeName);

            if (!filesystem.isFile()
                    || !new String(Store.read(filesystem), "UTF-8").equals(probeName)) {
                throw new IOException("O Android permite SAF, mas bloqueia o caminho exigido "
                        + "pelos emuladores. Use a pasta do aplicativo no dispositivo removível.");
            }

            try (FileOutputStream output = new FileOutputStream(filesystem, true)) {
                output.write(0);
                output.getFD().sync();
            }
        } finally {
            if (probe != null) {
                DocumentsContract.deleteDocument(activity.getContentResolver(), probe);
            }
        }

        // The grant is made persistent only after the probe succeeds, so a failed pick never keeps
        // a persisted permission.
        activity.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Games go into a fixed subfolder of the picked tree. Its canonical path is the root that
        // resolve later checks.
        File gamesRoot = new File(root, "LorroRex-Games");

        if (!gamesRoot.isDirectory() && !gamesRoot.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta LorroRex-Games");
        }

        // The id is a hash of the tree URI, so picking the same tree again yields the same id and
        // overwrites its three records.
        String id = "tree:" + Store.sha(treeUri.toString().getBytes("UTF-8"));

        if (!Store.prefs(activity).edit()
                .putString("storage-uri:" + id, treeUri.toString())
                .putString("storage-path:" + id, gamesRoot.getCanonicalPath())
                .putString("storage-name:" + id, "Pasta selecionada · " + volumeId)
                .commit()) {
            throw new IOException("Falha ao persistir pasta");
        }

        return id;
    }

    /**
     * Does nothing while the activity is finishing or a game is in use. At most one dialog appears
     * per call: the one for the first external location that has not been marked seen and has not
     * been deferred. The positive and negative buttons mark the location as seen permanently.
     * "Decide later" leaves it unseen but deferred, so the prompt returns only after a process
     * restart.
     */
    static void offer(Activity activity) {
        if (activity.isFinishing() || Packages.anyInUse()) {
            return;
        }

        for (Location location : available(activity)) {
            if (!INTERNAL.equals(location.id)
                    && !Store.prefs(activity).getBoolean("storage-seen:" + location.id, false)
                    && deferred.add(location.id)) {
                new UsbDialogs.Builder(activity)
                        .setTitle("Armazenamento externo encontrado")
                        .setMessage("O LorroRex Games encontrou um pendrive ou cartão SD. Deseja utilizá-lo para armazenar os jogos baixados?")
                        .setPositiveButton("Usar armazenamento externo", (dialog, which) -> {
                            Store.prefs(activity).edit().putBoolean("storage-seen:" + location.id, true).apply();
                            // The positive button does not change the selection. It only opens
                            // StorageActivity.
                            activity.startActivity(new Intent(activity, StorageActivity.class));
                        })
                        .setNegativeButton("Continuar na memória interna", (dialog, which) ->
                                Store.prefs(activity).edit().putBoolean("storage-seen:" + location.id, true).apply())
                        .setNeutralButton("Decidir depois", null)
                        .show();

                return;
            }
        }
    }
}
