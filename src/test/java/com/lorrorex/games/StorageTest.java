package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        screen = new Screen(app);
        screen.create(new Intent(app, StorageActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro that coming to the foreground plays
        screen.waitForText("Jogos baixados: 2");
    }

    private void confirm(String button) throws Exception {
        screen.tap(button);
        screen.tap("Confirmar");
        screen.waitForText("Jogos baixados");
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
        assertFalse(screen.show().contains("Remover Jogo snes-demo"));
    }
}
