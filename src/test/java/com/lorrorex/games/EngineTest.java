/*
 * Drives the engines through GameEngine and SaveFiles as a player screen would: a package is
 * written into downloads/<id>, LocalGameStatus confirms it is playable, LocalPerformance.apply
 * adjusts the manifest, and GameEngine.from loads the ROM. playsSavesAndRestores then runs frames
 * with inputs, saves and reloads a slot, the continue state and battery RAM, and checks that state
 * from one ROM is refused by an engine loaded with another. Other tests check the performance-mode
 * layers read from preferences and that PlayerActivity stops with a dialog when the panel refuses
 * offline access.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native engines' stand-ins driven through GameEngine and SaveFiles, as PlayerActivity does. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Written as the account preference before each test.
     */
    static final String ACCOUNT = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
    private Application app;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Store.prefs(app).edit().putString("account", ACCOUNT).commit();
    }

    /** Installs a package the way Packages leaves it: the ROM and package.json in downloads/<id>. */
    static JSONObject install(Application app, String id, String system, String engine, String rom) throws Exception {
        File dir = Store.file(app, "downloads/" + id);
        dir.mkdirs();
        byte[] bytes = rom.getBytes(StandardCharsets.UTF_8);
        // The ROM is the UTF-8 text passed in, so each id gets distinct content and a distinct
        // hash.
        Store.atomic(new File(dir, "rom.bin"), bytes);
        // The manifest lists the single rom.bin with its exact size and sha256, which is what
        // makes the package pass the local status check.
        JSONObject manifest = new JSONObject().put("id", id).put("version", 1).put("title", "Jogo " + id)
                .put("system", system).put("engine", engine).put("entrypoint", "rom.bin")
                .put("files", new JSONArray().put(new JSONObject().put("path", "rom.bin")
                        .put("size", bytes.length).put("sha256", Store.sha(bytes))));
        Store.atomic(new File(dir, "package.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    private GameEngine loaded(String id, String system, String engine, String rom) throws Exception {
        JSONObject manifest = install(app, id, system, engine, rom);
        // An empty unavailable reason below means the installed package is playable.
        LocalGameStatus status = LocalGameStatus.find(app, new JSONObject().put("id", id).put("package_id", id));
        assertNotNull(status);
        assertEquals("", status.unavailable);
        File file = new File(Packages.directory(app, id), "rom.bin");
        // The performance layers are applied with the ROM's hash, and the engine is built from the
        // adjusted manifest.
        JSONObject applied = LocalPerformance.apply(app, manifest, Store.sha(file));
        GameEngine game = GameEngine.from(app, applied, file);
        assertTrue(game.loadFile(file));
        return game;
    }

    private void playsSavesAndRestores(String id, String system, String engine, int pixelCount) throws Exception {
        GameEngine game = loaded(id, system, engine, "conteúdo de " + id);
        String hash = Store.sha(new File(Packages.directory(app, id), "rom.bin"));
        // Buffers of 1 << 20 (1,048,576) pixels hold any of the frame sizes tested, the largest
        // being 320 * 240 = 76,800.
        int[] idle = new int[1 << 20], pressed = new int[1 << 20];
        short[] audio = new short[16384];
        game.inputs(new int[]{0, 0, 0, 0}, new short[24], new short[512]);
        int samples = game.frame(0, idle, audio);
        // The sample count must be positive and even.
        assertTrue(samples > 0 && samples % 2 == 0);
        assertTrue(audio[0] != 0);
        // Every drawn pixel checked here is fully opaque in its top byte.
        assertEquals(0xFF000000, idle[0] & 0xFF000000);
        // Saves slot 1 before any input is pressed.
        SaveFiles.saveSlot(app, id, hash, 1, game, 2);
        game.inputs(new int[]{1, 0, 0, 0}, new short[24], new short[512]);
        game.frame(1, pressed, audio);
        // Only the first pixelCount entries are compared, since the rest of the buffer is not part
        // of the frame.
        int[] afterSave = Arrays.copyOf(pressed, pixelCount);
        game.inputs(new int[]{0x10, 0, 0, 0}, new short[24], new short[512]);
        game.frame(0x10, pressed, audio);
        // Input 0x10 must change the picture, otherwise the later comparison would prove nothing.
        assertFalse(Arrays.equals(afterSave, Arrays.copyOf(pressed, pixelCount)));
        // Loading the slot returns slot 1, and replaying input 1 must reproduce the picture seen
        // right after the save.
        assertEquals(1, SaveFiles.loadSlot(app, id, hash, game, 2));
        game.inputs(new int[]{1, 0, 0, 0}, new short[24], new short[512]);
        game.frame(1, pressed, audio);
        assertArrayEquals(afterSave, Arrays.copyOf(pressed, pixelCount));
        // The continue state and the battery RAM round-trip, and are refused for another ROM.
        SaveFiles.write(app, id, hash, 7, game);
        // The continue state written with 7 is restored and reports 7 back.
        assertEquals(7, SaveFiles.restore(app, id, hash, game));
        SaveFiles.restoreBattery(app, id, hash, game);
        GameEngine other = loaded(id + "-outra", system, engine, "outra ROM");
        String otherHash = Store.sha(new File(Packages.directory(app, id + "-outra"), "rom.bin"));
        // An engine holding another ROM refuses both the saved state and the battery RAM of this
        // one.
        assertFalse(other.restore(game.save()));
        assertFalse(other.battery(game.battery()));
        // The replaced engine no longer reports the options of the one that took its place.
        assertFalse(game.effectiveOptions().has("lorrorex_stub_palette"));
        try {
            // A slot looked up with the other ROM's hash must throw, not load.
            SaveFiles.loadSlot(app, id, otherHash, other, 2);
            fail("a slot of another ROM must be refused");
        } catch (Exception refused) {
            assertEquals("Estado de outra versão, ROM ou arquitetura", refused.getMessage());
        }
    }

    @Test public void gameBoyEngine() throws Exception {
        // 160 * 144 = 23,040 pixels per frame are compared.
        playsSavesAndRestores("tetris-lorrorex", "gb", "peanut-gb-d0bcca7", 160 * 144);
    }

    @Test public void snesEngine() throws Exception {
        // 256 * 224 = 57,344 pixels per frame are compared.
        playsSavesAndRestores("snes-demo", "snes", "bsnes-mercury-79d7f9d-performance", 256 * 224);
    }

    @Test public void registryEngine() throws Exception {
        // 320 * 240 = 76,800 pixels per frame are compared.
        playsSavesAndRestores("gba-demo", "gba", "mgba-facdb8f", 320 * 240);
    }

    @Test public void localPerformanceLayersThePolicies() throws Exception {
        JSONObject manifest = install(app, "gba-layers", "gba", "mgba-facdb8f", "camadas");
        String hash = Store.sha("camadas".getBytes(StandardCharsets.UTF_8));
        JSONObject original = LocalPerformance.apply(app, manifest, hash);
        // With no performance_mode set, no engine options are added and the presentation divisor
        // stays 1.
        assertFalse(original.has("engine_options"));
        assertEquals(1, original.getInt("performance_presentation_divisor"));
        Store.prefs(app).edit().putString("performance_mode", "light").commit();
        JSONObject light = LocalPerformance.apply(app, manifest, hash);
        // The light mode adds a frameskip option of 1 and halves presentation with a divisor of 2.
        assertEquals("1", light.getJSONObject("engine_options").getString("mgba_frameskip"));
        assertEquals(2, light.getInt("performance_presentation_divisor"));
        Store.prefs(app).edit().putString("performance_mode", "hd").commit();
        JSONObject hd = LocalPerformance.apply(app, manifest, hash);
        // The hd mode records policy version 3 and, under Robolectric, no device evidence.
        assertEquals(3, hd.getInt("hd_policy_version"));
        assertFalse(hd.getBoolean("hd_device_evidence"));
        // apply returns a separate object and leaves the installed manifest unchanged.
        assertFalse(manifest.has("engine_options"));
    }

    @Test public void playerRefusesToStartWithoutOfflineAccess() throws Exception {
        install(app, "tetris-lorrorex", "gb", "peanut-gb-d0bcca7", "rom");
        SessionApiTest.signIn(app, "ana", "senha-da-ana-123");
        Screen screen = new Screen(app);
        screen.launch(new Intent(app, PlayerActivity.class).putExtra("game", "tetris-lorrorex"));
        // The loader shows a dialog once the panel answers.
        screen.waitFor(() -> screen.dialog() != null);
        // The panel refuses the lease (403): the loader stops before the package is touched.
        assertTrue(screen.show(), screen.show().contains("Seu acesso não permite esta operação."));
        screen.tap("Voltar");
        // After Voltar the player is no longer in front.
        assertTrue(screen.front() == null || !(screen.front() instanceof PlayerActivity));
    }
}
