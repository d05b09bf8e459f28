package com.lorrorex.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.lorrorex.stubs.Host;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads from the ticket on (the licence refusal stops the queue before it), and storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private Application app;
    private final Packages.Progress quiet = (done, total) -> {};

    @Before public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Session.login(app, Api.call(app, "POST", "/v1/auth/login", SessionApiTest.credentials(app, "ana", "senha-da-ana-123")));
    }

    private static byte[] object(String name) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("panel.data"), "objects/" + name).toPath());
    }

    @Test public void aTicketIsDownloadedVerifiedExtractedAndInstalled() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "psx-demo", null);
        assertEquals("Demo PlayStation", ticket.getString("title"));
        Packages.download(app, ticket, quiet);
        File dir = Packages.directory(app, "psx-demo");
        assertArrayEquals(object("ps1-bios.bin"), Files.readAllBytes(new File(dir, "system/scph1001.bin").toPath()));
        assertTrue(new File(dir, "demo.bin").isFile());
        assertFalse(Store.json(new File(dir, "package.json")).toString().contains("download_url"));
        assertTrue(Packages.installed(app, "psx-demo"));
        // The BIOS went to the shared store, and a new install takes it from there.
        JSONObject bios = ticket.getJSONArray("files").getJSONObject(0);
        assertTrue(SharedObjects.available(app, bios));
        Packages.validate(app, "psx-demo");
        assertFalse(new File(dir.getPath() + ".previous").exists());
    }

    @Test public void anInterruptedTransferResumesWithRangeAndETag() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "snes-demo", null);
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        byte[] whole = object("snes-demo.sfc");
        File part = Store.file(app, "resume/rom.sfc.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(whole, 3000));
        Store.atomic(new File(part.getPath() + ".json"), new JSONObject().put("sha256", file.getString("sha256"))
                .put("size", whole.length).put("etag", "\"" + file.getString("sha256") + "\"").toString().getBytes("UTF-8"));
        ObjectDownload.fetch(app, ticket, file, part, 0, whole.length, quiet);
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        assertFalse(new File(part.getPath() + ".json").exists());
    }

    @Test public void aFileWhoseHashIsWrongIsRefused() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "lorrorex-pong", null);
        ticket.getJSONArray("files").getJSONObject(0).put("sha256", Store.sha("outro".getBytes("UTF-8")));
        try {
            Packages.download(app, ticket, quiet);
            fail();
        } catch (java.io.IOException refused) {
            // Each attempt fails its integrity check and drops the part; the last one gives up.
            assertEquals("Não foi possível concluir o download. Confira a conexão e o espaço disponível.", refused.getMessage());
        }
        assertFalse(Packages.installed(app, "lorrorex-pong"));
    }

    @Test public void aRateLimitIsHonouredWithRetryAfter() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "lorrorex-tetris", null);
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        for (int i = 0; i < 8; i++) {
            HttpURLConnection c = Api.open(app, "/v1/content/lorrorex-tetris.gb");
            c.getResponseCode();
            c.disconnect();
        }
        File part = Store.file(app, "limited/rom.gb.part");
        part.getParentFile().mkdirs();
        try {
            ObjectDownload.fetch(app, ticket, file, part, 0, 1, quiet);
            fail();
        } catch (Api.Failure limited) {
            assertEquals(429, limited.status);
            assertTrue(limited.retryAfterMillis >= 1000);
        }
        // The cooldown holds further requests back without asking the server.
        try {
            ObjectDownload.open(app, file);
            fail();
        } catch (Api.Failure waiting) {
            assertEquals(429, waiting.status);
        }
    }

    private String downloadStatus() {
        return Store.prefs(app).getString("download_status", "");
    }

    @Test public void theServiceQueuesNotifiesAndStopsAtTheLicenceRefusal() throws Exception {
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("game", "lorrorex-tetris"))
                .create().startCommand(0, 1);
        assertEquals("Preparando download", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentText().toString());
        String account = Store.prefs(app).getString("account", "");
        assertTrue(DownloadQueue.get(app).find(account, "lorrorex-tetris") != null);
        long end = System.currentTimeMillis() + 15000;
        while (!downloadStatus().equals("Seu acesso não permite este download.") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("Seu acesso não permite este download.", downloadStatus());
        assertEquals("failed", DownloadQueue.get(app).find(account, "lorrorex-tetris").getString("state"));

    }

    @Test public void pausarFromTheNotificationPausesTheQueue() throws Exception {
        String account = Store.prefs(app).getString("account", "");
        DownloadQueue.get(app).enqueue(app, "gba-demo");
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).setAction("cancel"))
                .create().startCommand(0, 2);
        assertEquals("paused", DownloadQueue.get(app).find(account, "gba-demo").getString("state"));
    }

    @Test public void aSignedOutQueueIsRefusedWithItsMessage() {
        Session.clear(app);
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("game", "lorrorex-tetris"))
                .create().startCommand(0, 1);
        assertEquals("Entre na sua conta para baixar jogos.", downloadStatus());
    }

    @Test public void theRecoveryJobDrainsWhatIsQueued() throws Exception {
        String account = Store.prefs(app).getString("account", "");
        DownloadQueue.get(app).enqueue(app, "snes-demo");
        assertFalse(DownloadRuntime.drain(app, (label, percent) -> {}));
        assertEquals("failed", DownloadQueue.get(app).find(account, "snes-demo").getString("state"));
        assertEquals("Seu acesso não permite este download.", DownloadQueue.get(app).find(account, "snes-demo").getString("message"));
    }
}
