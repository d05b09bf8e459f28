/*
 * Shows a storage management screen for downloaded games, media caches, shared dependencies and
 * pending downloads, with actions to clean up, move or re-target storage. render() rebuilds the
 * whole view tree, then measures sizes on the single io thread and posts the results back to the
 * UI thread, where they are added only if that same tree is still current. Every destructive
 * action goes through confirm() or chooseLocation(). These refuse to start while downloads are
 * busy, run on the io thread inside DownloadRuntime.cleanup, and call render() again once they
 * succeed. The io executor serializes measurement, cleanup and migration. onDestroy interrupts
 * whatever task is running on it.
 */
package com.lorrorex.games;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StorageActivity extends UsbActivity {
    /**
     * Holds the last submitted migration so the cancel button can interrupt it. A migration that
     * has finished or was never started leaves cancel with no effect.
     */
    private Future<?> migration;
    /**
     * The root of the most recent render(). Background callbacks compare against it to drop
     * results that belong to a tree which has since been replaced.
     */
    private LinearLayout content;
    private boolean live;
    /**
     * One thread, so sizing, cleanup and migration tasks never run at the same time and complete
     * in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel. For example, 20
     * at density 2.0 gives 40 px, and 10 at density 1.5 gives 15.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(17);
        view.setPadding(0, dp(10), 0, dp(8));
        return view;
    }

    private Button button(String text, Runnable action) {
        Button view = new Button(this);
        view.setText(text);
        view.setAllCaps(false);
        view.setOnClickListener(target -> action.run());
        return view;
    }

    /**
     * Like Runnable, but it may throw, so cleanup bodies can propagate IO and storage failures to
     * confirm().
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Formats bytes as binary megabytes with one decimal. For example, 1572864 becomes "1.5 MiB"
     * and 0 becomes "0.0 MiB".
     */
    private static String size(long bytes) {
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0);
    }

    /**
     * Recursive on-disk size. A missing path counts as 0, a file as its length, and a directory as
     * the sum of its children.
     */
    static long bytes(File file) {
        if (!file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        // listFiles can return null, for example on an unreadable directory. That directory then
        // contributes 0 instead of failing the whole count.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) total += bytes(child);
        }
        return total;
    }

    /**
     * Builds the screen immediately. onResume will rebuild it again and restart the size
     * calculation.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        render();
    }

    /**
     * Re-rendering on every resume refreshes the figures after returning from other screens or
     * from the folder picker.
     */
    @Override
    public void onResume() {
        super.onResume();
        live = true;
        render();
    }

    @Override
    public void onPause() {
        live = false;
        super.onPause();
    }

    /**
     * Interrupts any running migration or cleanup task and rejects further submissions, so
     * callbacks queued afterward will not run.
     */
    @Override
    public void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Fixed child order matters here. Index 0 is the title, 1 is the back button, and 2 is the
     * "calculating" label that the sizing callback later removes by position.
     */
    private void render() {
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(16), dp(20), dp(16));
        content.setBackgroundColor(0xFF0B121F);
        content.addView(label("Gerenciar armazenamento"));
        content.addView(button("Voltar", this::finish));
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.addView(content);
        setContentView(scroller);
        content.addView(label("Calculando espaço…"));
        // Captured so a slow result from an earlier render is discarded once a newer render has
        // replaced content.
        LinearLayout expectedRoot = content;
        io.execute(() -> {
            try {
                // Runs on the io thread because the directory walks and StatFs reads touch the
                // disk.
                long free = new StatFs(getFilesDir().getPath()).getAvailableBytes();
                long shared = bytes(Store.file(this, "shared"));
                long pending = bytes(Store.file(this, "pending"));
                long media = 0;
                // These cache directories are summed into one figure. The cache cleanup button
                // below deletes the same list.
                for (String directory : new String[]{
                        "home-media-v1", "media-v2", "music-v1",
                        "media", "covers"}) {
                    media += bytes(Store.file(this, directory));
                }
                final long mediaBytes = media;
                ArrayList<String[]> entries = new ArrayList<>();
                // Builds one row per known game as {id, title, size text}.
                for (String identifier : GameStorage.games(this)) {
                    File directory;
                    try {
                        // If a game's storage cannot be reached, the row still appears. It shows
                        // the remembered title, or the id when nothing is remembered, and a notice
                        // instead of a size.
                        directory = Packages.directory(this, identifier);
                    } catch (GameStorage.Unavailable unavailable) {
                        JSONObject saved = GameStorage.remembered(this, identifier);
                        entries.add(new String[]{
                                identifier,
                                saved == null ? identifier : saved.optString("title", identifier),
                                "Armazenamento indisponível"
                        });
                        continue;
                    }
                    // Directories without a manifest are skipped entirely, so they get no row and
                    // no remove button.
                    if (!new File(directory, "package.json").isFile()) continue;
                    JSONObject manifest = Store.json(new File(directory, "package.json"));
                    // For internally stored games, BIOS files whose shared copy exists are
                    // subtracted by their manifest size, so the per-game figure leaves them out.
                    // The shared directory is reported on its own line.
                    long packageBytes = bytes(directory);
                    JSONArray packageFiles = manifest.getJSONArray("files");
                    for (int index = 0; index < packageFiles.length(); index++) {
                        JSONObject file = packageFiles.getJSONObject(index);
                        if ("internal".equals(GameStorage.gameLocation(this, identifier))
                                && "bios".equals(file.optString("role"))
                                && Store.file(this, "shared/" + file.optString("sha256"))
                                .exists()) {
                            packageBytes -= file.optLong("size");
                        }
                    }
                    entries.add(new String[]{
                            manifest.getString("id"),
                            manifest.optString("title", manifest.getString("id")),
                            size(packageBytes)});
                }
                // The account defaults to an empty string when none is stored. That value is used
                // both to list downloads and to remove queue entries.
                String account = Store.prefs(this).getString("account", "");
                JSONArray downloads = DownloadQueue.get(this).list(account);
                // Everything below runs on the UI thread. A failure in the sizing step above skips
                // this block and goes to the catch instead.
                runOnUiThread(() -> {
                    // Stops if the activity is gone or a newer render already replaced the view
                    // tree.
                    if (isDestroyed() || content != expectedRoot) return;
                    // Removes the "calculating" label at index 2 before the real controls are
                    // added.
                    content.removeViewAt(2);
                    storageControls(expectedRoot);
                    content.addView(label("Livre: " + size(free) + "\n"
                            + "Dependências compartilhadas: " + size(shared) + "\n"
                            + "Caches de mídia: " + size(mediaBytes) + "\n"
                            + "Downloads incompletos: " + size(pending)));
                    // The cache cleanup deletes the same five directories that were summed above.
                    content.addView(button("Limpar somente caches", () -> confirm(
                            "Limpar imagens, vídeos e músicas em cache? Jogos e saves serão preservados.",
                            () -> {
                                for (String directory : new String[]{
                                        "home-media-v1", "media-v2", "music-v1",
                                        "media", "covers"}) {
                                    Store.deleteTree(Store.file(this, directory));
                                }
                            })));
                    content.addView(button("Descartar downloads incompletos", () -> confirm(
                            "Os downloads incompletos precisarão recomeçar. Jogos prontos e saves serão preservados.",
                            () -> {
                                GameStorage.discardPartials(this);
                                DownloadQueue.get(this).discardPartials();
                            })));
                    content.addView(button("Limpar dependências sem uso", () -> confirm(
                            "Remover apenas dependências não referenciadas por jogos instalados ou downloads incompletos?",
                            () -> SharedObjects.cleanUnused(this))));
                    // Each cache option shows the stored limit, or the default given here when no
                    // value has been saved.
                    cacheOption(content, "Cache dos fundos e logos da home", "home_cache_mib", 128);
                    cacheOption(content, "Limite do cache de imagens e vídeos", "media_cache_mib", 192);
                    cacheOption(content, "Limite do cache de músicas", "music_cache_mib", 64);
                    networkOption(content, "Jogos somente por Wi-Fi ou Ethernet", "wifi_games");
                    networkOption(content, "Mídias pesadas somente por Wi-Fi ou Ethernet", "wifi_heavy_media");
                    content.addView(label("Downloads"));
                    // One status row per queued download. A retry button appears on every entry
                    // whose state is not "ready".
                    for (int index = 0; index < downloads.length(); index++) {
                        JSONObject download = downloads.optJSONObject(index);
                        String identifier = download.optString("id");
                        content.addView(label(identifier + " · "
                                + DownloadRuntime.label(download.optString("state")) + " · "
                                + size(download.optLong("done")) + " / "
                                + size(download.optLong("total")) + "\n"
                                + download.optString("message")));
                        if (!"ready".equals(download.optString("state"))) {
                            content.addView(button("Retomar / tentar novamente", () -> {
                                Intent intent = new Intent(this, DownloadService.class)
                                        .putExtra("game", identifier);
                                // From API 26 on, a service started from a background context must
                                // be started as a foreground service, so the call depends on the
                                // platform version.
                                if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
                                else startService(intent);
                            }));
                        }
                    }
                    // Pauses through DownloadRuntime and then rebuilds the screen so the new state
                    // shows.
                    content.addView(button("Pausar downloads", () -> {
                        DownloadRuntime.pause(this, true);
                        render();
                    }));
                    content.addView(label("Jogos baixados: " + entries.size() + " (saves não incluídos)"));
                    for (String[] entry : entries) {
                        content.addView(label(entry[1] + " · " + entry[2]));
                        // Each remove button captures its own entry. It deletes the package and
                        // then drops the entry from the download queue for the same account.
                        content.addView(button("Remover " + entry[1], () -> confirm(
                                "Remover este jogo? Seu progresso será mantido separadamente.", () -> {
                                    Packages.remove(this, entry[0]);
                                    DownloadQueue.get(this).remove(account, entry[0]);
                                })));
                    }
                    // Manual refresh starts a fresh render and a fresh measurement.
                    content.addView(button("Atualizar", this::render));
                });
            } catch (Exception failure) {
                // Shown only when the failing render is still current. Otherwise it would land on
                // a view tree that has already been replaced.
                runOnUiThread(() -> {
                    if (content == expectedRoot) {
                        content.addView(label("Não foi possível calcular o armazenamento. Tente novamente."));
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread, yet it calls resolve and StatFs on the chosen location directly.
     */
    private void storageControls(LinearLayout root) {
        String selected = GameStorage.selected(this);
        // This fallback text stays if resolving the location or reading its statistics throws for
        // any reason.
        String selectedText = "Destino indisponível: reconecte o dispositivo ou autorize novamente.";
        try {
            GameStorage.Location location = GameStorage.resolve(this, selected);
            StatFs stats = new StatFs(location.root.getPath());
            // Used space is derived as total minus available. For example, 64 GiB total with 10
            // GiB free shows about 54 GiB used.
            selectedText = location.title + "\nTotal: " + size(stats.getTotalBytes())
                    + " · livre: " + size(stats.getAvailableBytes())
                    + " · usado: " + size(stats.getTotalBytes() - stats.getAvailableBytes());
        } catch (Exception ignored) {
        }
        root.addView(label("Local de armazenamento dos jogos\n" + selectedText + "\n"
                + "Saves e configurações permanecem na memória interna."));
        root.addView(button("Selecionar destino dos novos downloads",
                () -> chooseLocation(false)));
        root.addView(button("Selecionar outra pasta (SAF)", () -> {
            // Asks for read, write and persistable grants. The tree URI returned in
            // onActivityResult can then be authorized beyond this session.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Request code 903 links this picker to the check in onActivityResult.
            try {
                startActivityForResult(intent, 903);
            } catch (ActivityNotFoundException unavailable) {
                Toast.makeText(this,
                        "Este Android não oferece seletor de pastas. Use a pasta do aplicativo no dispositivo removível.",
                        Toast.LENGTH_LONG).show();
            }
        }));
        root.addView(button("Mover jogos para outro armazenamento",
                () -> chooseLocation(true)));
        // cancel(true) interrupts the io thread. The migration loop sees the interrupt before the
        // next game begins.
        root.addView(button("Cancelar migração", () -> {
            Future<?> task = migration;
            if (task != null) task.cancel(true);
        }));
    }

    /**
     * When move is false, the dialog only changes where new downloads go. When move is true, every
     * known game is migrated to the chosen target.
     */
    private void chooseLocation(boolean move) {
        ArrayList<GameStorage.Location> locations = new ArrayList<>(GameStorage.available(this));
        // Adds previously authorized folder trees stored under "storage-uri:" keys. Any tree that
        // no longer resolves is silently left out of the list.
        for (String key : Store.prefs(this).getAll().keySet()) {
            if (key.startsWith("storage-uri:")) {
                try {
                    locations.add(GameStorage.resolve(this,
                            key.substring("storage-uri:".length())));
                } catch (Exception ignored) {
                }
            }
        }
        // options and locations share indexes, so the index of a tapped item selects the matching
        // Location.
        String[] options = new String[locations.size()];
        for (int index = 0; index < options.length; index++) {
            options[index] = locations.get(index).title;
        }
        new UsbDialogs.Builder(this)
                .setTitle(move ? "Destino da migração" : "Destino dos novos downloads")
                .setItems(options, (dialog, index) -> {
                    // This check runs at confirmation time, not when the dialog opens, so
                    // downloads or play started in between still block the action.
                    GameStorage.Location target = locations.get(index);
                    new UsbDialogs.Builder(this)
                            .setMessage(move
                                    ? "Mover os jogos baixados para " + target.title
                                    + "? Cada jogo será copiado e verificado antes de remover sua origem. Saves ficam internos. Você pode cancelar; jogos já concluídos permanecem no destino."
                                    : "Usar " + target.title
                                    + " para novos downloads? Jogos e downloads já iniciados mantêm seu destino. A pasta do aplicativo é removida ao desinstalar o app.")
                            .setPositiveButton("Confirmar", (alert, choice) -> {
                                if (DownloadRuntime.busy() || Packages.anyInUse()) {
                                    Toast.makeText(this,
                                            "Pause os downloads e feche o jogo primeiro.",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The Future is stored before the task can finish, which lets the
                                // cancel button reach a running migration.
                                migration = io.submit(() -> {
                                    try {
                                        DownloadRuntime.cleanup(() -> {
                                            // Re-targeting new downloads only records the
                                            // selection. No files are moved.
                                            if (!move) {
                                                GameStorage.select(this, target.id);
                                                return;
                                            }
                                            // Games are moved one at a time. A cancel or failure
                                            // leaves the games already moved at the target and
                                            // stops before the next one.
                                            for (String identifier : GameStorage.games(this)) {
                                                if (Thread.currentThread().isInterrupted()) {
                                                    throw new InterruptedIOException(
                                                            "Migração cancelada");
                                                }
                                                // Each game gets its own Progress object, so the
                                                // throttle timestamp starts at 0 and the first
                                                // update is always shown.
                                                GameMigration.move(this, identifier, target.id,
                                                        new Packages.Progress() {
                                                            long last;
                                                            @Override
                                                            public void update(long done, long total) {
                                                                long now = SystemClock.elapsedRealtime();
                                                                // Throttles title updates to one per second. Updates
                                                                // in between are dropped, not queued.
                                                                if (now - last < 1000) return;
                                                                last = now;
                                                                runOnUiThread(() -> {
                                                                    if (!isDestroyed()) {
                                                                        // Computes the percentage with integer math. For
                                                                        // example, done 150 and total 600 shows 25%, and
                                                                        // total 0 is divided as 1 so it never divides by
                                                                        // zero.
                                                                        setTitle("Migrando "
                                                                                + done * 100 / Math.max(1, total)
                                                                                + "%");
                                                                    }
                                                                });
                                                            }
                                                        });
                                            }
                                        });
                                        runOnUiThread(this::render);
                                    } catch (Exception failure) {
                                        // Both cancellation and errors end here. The exception's
                                        // message is shown in a dialog if the activity still
                                        // exists.
                                        runOnUiThread(() -> {
                                            if (!isDestroyed()) {
                                                new UsbDialogs.Builder(this)
                                                        .setMessage(failure.getMessage())
                                                        .setPositiveButton("OK", null).show();
                                            }
                                        });
                                    }
                                });
                            })
                            .setNegativeButton("Cancelar", null)
                            .show();
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores results for other requests, cancelled pickers and results that carry no data.
        if (request != 903 || result != RESULT_OK || data == null) return;
        // Authorizing and selecting the tree runs on the io thread, in order behind any task
        // already queued there.
        io.execute(() -> {
            try {
                String tree = GameStorage.authorizeTree(this, data);
                DownloadRuntime.cleanup(() -> GameStorage.select(this, tree));
                runOnUiThread(this::render);
            } catch (Exception failure) {
                runOnUiThread(() -> new UsbDialogs.Builder(this)
                        .setMessage(failure.getMessage())
                        .setPositiveButton("OK", null)
                        .show());
            }
        });
    }

    /**
     * Writes the chosen limit in MiB under key. The button label shows the stored value, or
     * defaultMib when nothing is stored.
     */
    private void cacheOption(
            LinearLayout target,
            String title,
            String key,
            int defaultMib) {
        target.addView(button(title + ": "
                + Store.prefs(this).getInt(key, defaultMib) + " MiB", () -> {
            String[] options = {"32 MiB", "64 MiB", "128 MiB", "192 MiB",
                    "256 MiB", "512 MiB"};
            new UsbDialogs.Builder(this).setTitle(title).setItems(options,
                    (dialog, index) -> {
                        // Must stay parallel to options. For example, tapping index 2 ("128 MiB")
                        // stores 128.
                        int[] values = {32, 64, 128, 192, 256, 512};
                        Store.prefs(this).edit().putInt(key, values[index]).apply();
                        render();
                    }).show();
        }));
    }

    /**
     * Stores the checkbox state under key as soon as it changes. An unset key shows as unchecked.
     */
    private void networkOption(
            LinearLayout target,
            String title,
            String key) {
        CheckBox checkbox = new CheckBox(this);
        checkbox.setText(title);
        checkbox.setTextColor(0xFFFFFFFF);
        checkbox.setChecked(Store.prefs(this).getBoolean(key, false));
        checkbox.setOnCheckedChangeListener((button, checked) ->
                Store.prefs(this).edit().putBoolean(key, checked).apply());
        target.addView(checkbox);
    }

    /**
     * Every cleanup button funnels through here. The action runs only after the user confirms and
     * only while no download is busy.
     */
    private void confirm(String message, Action action) {
        new UsbDialogs.Builder(this)
                .setMessage(message)
                .setPositiveButton("Confirmar", (dialog, index) -> {
                    if (DownloadRuntime.busy()) {
                        Toast.makeText(this,
                                "Pause o download e aguarde antes de limpar arquivos.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Queued on the io thread, so it runs after any sizing or migration task
                    // already waiting there.
                    io.execute(() -> {
                        try {
                            // The action runs inside DownloadRuntime.cleanup. The screen
                            // re-renders only when it returns without throwing.
                            DownloadRuntime.cleanup(action::run);
                            runOnUiThread(this::render);
                        } catch (Exception failure) {
                            // Shows the exception's own message only for GameStorage.Unavailable.
                            // Every other failure gets a generic message saying the remaining
                            // files were kept.
                            runOnUiThread(() -> Toast.makeText(this,
                                    failure instanceof GameStorage.Unavailable
                                            ? failure.getMessage()
                                            : "Não foi possível concluir a limpeza. Os arquivos restantes foram preservados.",
                                    Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
