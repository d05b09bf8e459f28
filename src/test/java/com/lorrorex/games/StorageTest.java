package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.CheckBox;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** StorageActivity's jobs, created behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;
    private Screen screen;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Store.prefs(app).edit().putString("account", EngineTest.ACCOUNT).commit();
        EngineTest.install(app, "tetris-lorrorex", "gb", "peanut-gb-d0bcca7", "rom de tetris");
        EngineTest.install(app, "snes-demo", "snes", "bsnes-mercury-79d7f9d-performance", "rom de snes");
        Store.atomic(Store.file(app, "media-v2/capa.media"), new byte[3 << 19]);
        Store.atomic(Store.file(app, "pending/pong-1/rom.gb.part"), new byte[1024]);
        Store.atomic(Store.file(app, "shared/" + Store.sha("órfã".getBytes(StandardCharsets.UTF_8))), "órfã".getBytes(StandardCharsets.UTF_8));
        // A removable card holds the app's external files folder.
        StorageVolume card = new StorageVolumeBuilder("cartao", app.getExternalFilesDir(null).getParentFile().getParentFile()
                .getParentFile().getParentFile(), "Cartão SD", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("1234-ABCD").build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(card);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 18, 1 << 18);
        screen = new Screen(app);
        screen.create(new Intent(app, StorageActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro that coming to the foreground plays
        screen.waitForText("Jogos baixados: 2");
    }

    /** Confirms a cleanup; the screen renders again once it is done. */
    private void confirm(String button) throws Exception {
        screen.waitForText("Atualizar");
        screen.tap(button);
        screen.tap("Confirmar");
    }

    @Test public void summaryAndCleanups() throws Exception {
        String summary = screen.show();
        assertTrue(summary, summary.contains("Caches de mídia: 1.5 MiB"));
        assertTrue(summary.contains("Jogo tetris-lorrorex · "));
        confirm("Limpar somente caches");
        screen.waitFor(() -> !Store.file(app, "media-v2").exists());
        confirm("Descartar downloads incompletos");
        screen.waitFor(() -> !Store.file(app, "pending").exists());
        confirm("Limpar dependências sem uso");
        screen.waitFor(() -> Store.file(app, "shared").list().length == 0);
        assertTrue(Packages.installed(app, "tetris-lorrorex"));
    }

    @Test public void cacheLimitsAndWifiOnly() throws Exception {
        screen.tap("Limite do cache de músicas: 64 MiB");
        screen.tap("256 MiB");
        assertEquals(256, Store.prefs(app).getInt("music_cache_mib", 0));
        screen.waitForText("Limite do cache de músicas: 256 MiB");
        CheckBox wifi = CatalogueTest.find(screen.front().getWindow().getDecorView(), CheckBox.class);
        wifi.performClick();
        assertTrue(Store.prefs(app).getBoolean("wifi_games", false));
    }

    @Test public void downloadsResumeAndPause() throws Exception {
        DownloadQueue.get(app).enqueue(app, "lorrorex-pong");
        screen.tap("Atualizar");
        screen.waitForText("Retomar / tentar novamente");
        screen.tap("Retomar / tentar novamente");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("lorrorex-pong", service.getStringExtra("game"));
        screen.tap("Pausar downloads");
        screen.waitForText("Download pausado");
        assertEquals("paused", DownloadQueue.get(app).find(EngineTest.ACCOUNT, "lorrorex-pong").getString("state"));
    }

    @Test public void removeAGameKeepsItsSaves() throws Exception {
        Store.atomic(Store.file(app, "saves/" + EngineTest.ACCOUNT + "/snes-demo/battery.json"), "{}".getBytes(StandardCharsets.UTF_8));
        confirm("Remover Jogo snes-demo");
        screen.waitFor(() -> !Packages.installed(app, "snes-demo"));
        assertTrue(Store.file(app, "saves/" + EngineTest.ACCOUNT + "/snes-demo/battery.json").isFile());
        screen.waitFor(() -> !screen.show().contains("Remover Jogo snes-demo") && screen.show().contains("Atualizar"));
    }

    @Test public void newDownloadsGoToTheCardAndGamesMoveThere() throws Exception {
        screen.tap("Selecionar destino dos novos downloads");
        screen.tap("Cartão SD · pasta do aplicativo");
        screen.tap("Confirmar");
        screen.waitFor(() -> "1234-ABCD".equals(GameStorage.selected(app)));
        screen.waitForText("Jogos baixados");
        screen.tap("Mover jogos para outro armazenamento");
        screen.tap("Cartão SD · pasta do aplicativo");
        screen.tap("Confirmar");
        screen.waitFor(() -> "1234-ABCD".equals(GameStorage.gameLocation(app, "snes-demo"))
                && "1234-ABCD".equals(GameStorage.gameLocation(app, "tetris-lorrorex"))
                && !Store.file(app, "downloads/tetris-lorrorex").exists());
        assertTrue(Packages.directory(app, "tetris-lorrorex").getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        assertTrue(Packages.installed(app, "tetris-lorrorex"));
    }

    @Test public void aMountedCardIsOfferedOnTheScreenInFront() throws Exception {
        screen.close();
        Screen front = new Screen(app);
        front.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName()));
        front.key(KeyEvent.KEYCODE_BUTTON_A);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        front.settle();
        assertTrue(front.show(), front.show().contains("Armazenamento externo encontrado"));
        front.tap("Continuar na memória interna");
        assertTrue(Store.prefs(app).getBoolean("storage-seen:1234-ABCD", false));
    }

    @Test public void aDocumentTreeMustBeWritableOnARemovableVolume() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        String[] expected = {"Pasta não selecionada", "Autorize leitura e escrita",
                "Este provedor não oferece acesso nativo aos jogos. Escolha a pasta do aplicativo no dispositivo removível."};
        Intent[] picks = {new Intent(),
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3AJogos"))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                new Intent().setData(Uri.parse("content://com.outro.provedor/tree/x%3Ay"))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)};
        for (int i = 0; i < picks.length; i++) {
            try {
                GameStorage.authorizeTree(activity, picks[i]);
                throw new AssertionError("accepted " + picks[i]);
            } catch (java.io.IOException refused) {
                assertEquals(expected[i], refused.getMessage());
            }
        }
        try {
            GameStorage.authorizeTree(activity, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/9999-0000%3AJogos"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            throw new AssertionError("an unknown volume was accepted");
        } catch (GameStorage.Unavailable unknown) {
            // expected
        }
    }

    @Test public void aCancelledMoveLeavesTheGameWhereItWas() throws Exception {
        // "Cancelar migração" interrupts the worker; a move that sees it keeps the source.
        Thread.currentThread().interrupt();
        try {
            GameMigration.move(app, "tetris-lorrorex", "1234-ABCD", (done, total) -> {});
            throw new AssertionError("an interrupted move went on");
        } catch (java.io.InterruptedIOException cancelled) {
            // expected
        } finally {
            Thread.interrupted();
        }
        assertEquals("internal", GameStorage.gameLocation(app, "tetris-lorrorex"));
        assertTrue(Packages.installed(app, "tetris-lorrorex"));
        File migration = new File(app.getExternalFilesDir(null), "games-v1/migration");
        assertTrue(!migration.exists() || migration.list().length == 0);
    }
}
