/*
 * Exercises the download path under Robolectric, from a ticket given by ObjectDownload.authorize,
 * through Packages.download or ObjectDownload.fetch and SafeZip, to installed packages and the
 * service-driven queue. Every test starts signed in, and several read the served objects from the
 * directories named by the panel.data and panel.work system properties. Partial transfers are
 * simulated by writing a .part file with its .json record before calling fetch. The service tests
 * observe their outcome through DownloadQueue rows and the download_status preference, and the
 * queue test switches to its own account because the queue's rows outlive a single test.
 */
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
    /**
     * Set in signedIn before each test.
     */
    private Application app;
    /**
     * Progress callback that ignores done and total, passed wherever a Packages.Progress is
     * required.
     */
    private final Packages.Progress quiet = (done, total) -> {};

    /**
     * Runs before each test so authorize and the service find a signed-in session; tests that need
     * the signed-out case clear it themselves.
     */
    @Before public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        SessionApiTest.signIn(app, "ana", "senha-da-ana-123");
    }

    /**
     * Reference bytes of a served object, read from panel.data/objects, used as the expected
     * content after a transfer.
     */
    private static byte[] object(String name) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("panel.data"), "objects/" + name).toPath());
    }

    @Test public void aTicketIsDownloadedVerifiedExtractedAndInstalled() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "psx-demo", null);
        assertEquals("Demo PlayStation", ticket.getString("title"));
        Packages.download(app, ticket, quiet);
        File dir = Packages.directory(app, "psx-demo");
        // The installed system file must match the served object byte for byte.
        assertArrayEquals(object("ps1-bios.bin"), Files.readAllBytes(new File(dir, "system/scph1001.bin").toPath()));
        assertTrue(new File(dir, "demo.bin").isFile());
        // The package.json stored beside the install must not keep the download_url field of the
        // ticket.
        assertFalse(Store.json(new File(dir, "package.json")).toString().contains("download_url"));
        assertTrue(Packages.installed(app, "psx-demo"));
        // The BIOS went to the shared store, and a new install takes it from there.
        JSONObject bios = ticket.getJSONArray("files").getJSONObject(0);
        // The first entry of the ticket's files list is the BIOS, which must now be in the shared
        // store.
        assertTrue(SharedObjects.available(app, bios));
        Packages.validate(app, "psx-demo");
        // After validate, no sibling directory with the .previous suffix is left.
        assertFalse(new File(dir.getPath() + ".previous").exists());
        // With the BIOS gone from the server, a new install still completes from the shared store.
        Packages.remove(app, "psx-demo");
        // Renaming the served copy away makes the server unable to send it, so the second download
        // can only succeed from the shared store.
        File served = new File(System.getProperty("panel.work"), "objects/ps1-bios.bin");
        File aside = new File(served.getPath() + ".aside");
        assertTrue(served.renameTo(aside));
        try {
            Packages.download(app, ticket, quiet);
        } finally {
            // Restored in finally so later tests find the object served even when the download
            // throws.
            aside.renameTo(served);
        }
        assertArrayEquals(object("ps1-bios.bin"), Files.readAllBytes(new File(dir, "system/scph1001.bin").toPath()));
    }

    /** A part left by an earlier transfer, with the record ObjectDownload keeps beside it. */
    private static void partial(File part, byte[] bytes, String sha, long size, String etag) throws Exception {
        // Creates the nested resume directory so the write below does not fail.
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), bytes);
        // The record is written atomically with the expected sha256, full size and ETag, matching
        // what fetch compares against.
        Store.atomic(new File(part.getPath() + ".json"), new JSONObject().put("sha256", sha).put("size", size)
                .put("etag", etag).toString().getBytes("UTF-8"));
    }

    @Test public void anInterruptedTransferResumesWithRangeAndETag() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "snes-demo", null);
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        byte[] whole = object("snes-demo.sfc");
        File part = Store.file(app, "resume/rom.sfc.part");
        // Keeps the first 3000 bytes and records the file's own quoted sha256 as its ETag, so the
        // server is expected to accept the part and the transfer continues with a Range request
        // from byte 3000.
        partial(part, Arrays.copyOf(whole, 3000), file.getString("sha256"), whole.length, "\"" + file.getString("sha256") + "\"");
        ObjectDownload.fetch(app, ticket, file, part, 0, whole.length, quiet);
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        // The .json record is dropped once the part is complete.
        assertFalse(new File(part.getPath() + ".json").exists());
    }

    @Test public void aFileWhoseHashIsWrongIsRefused() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "lorrorex-pong", null);
        // Replaces the expected hash with the hash of other bytes, so no transferred content can
        // pass the integrity check.
        ticket.getJSONArray("files").getJSONObject(0).put("sha256", Store.sha("outro".getBytes("UTF-8")));
        try {
            Packages.download(app, ticket, quiet);
            fail();
        } catch (java.io.IOException refused) {
            // Each attempt fails its integrity check and drops the part; the last one gives up.
            assertEquals("Não foi possível concluir o download. Confira a conexão e o espaço disponível.", refused.getMessage());
        }
        // The refused download leaves nothing installed.
        assertFalse(Packages.installed(app, "lorrorex-pong"));
    }

    @Test public void anExpiredSignedAddressIsAuthorizedAgainWithoutAManifest() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "lorrorex-pong", null);
        // Dropping manifest_id shows that authorizing again does not depend on it.
        ticket.remove("manifest_id");
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        // A signed address that the server no longer honours answers 401.
        JSONObject signed = new JSONObject(file.toString())
                .put("download_url", "https://games-panel.example/v1/content/" + file.getString("object"));
        File part = Store.file(app, "signed/rom.gb.part");
        part.getParentFile().mkdirs();
        // Fetch is expected to recover from the 401 by authorizing again and then transfer the
        // whole file.
        ObjectDownload.fetch(app, ticket, signed, part, 0, file.getLong("size"), quiet);
        assertEquals(file.getString("sha256"), Store.sha(part));
    }

    @Test public void aRateLimitIsHonouredWithRetryAfter() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "lorrorex-tetris", null);
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        // Eight direct requests for the same object use up the server's allowance before fetch is
        // tried.
        for (int i = 0; i < 8; i++) {
            HttpURLConnection c = Api.open(app, "/v1/content/lorrorex-tetris.gb");
            c.getResponseCode();
            c.disconnect();
        }
        File part = Store.file(app, "limited/rom.gb.part");
        part.getParentFile().mkdirs();
        try {
            // A fetch of only one byte is enough to hit the limit.
            ObjectDownload.fetch(app, ticket, file, part, 0, 1, quiet);
            fail();
        } catch (Api.Failure limited) {
            assertEquals(429, limited.status);
            // The Retry-After header is carried as at least 1000 ms.
            assertTrue(limited.retryAfterMillis >= 1000);
        }
        // The cooldown holds further requests back without asking the server.
        try {
            // The cooldown remembered from the previous failure makes open fail with 429 again
            // without contacting the server.
            ObjectDownload.open(app, file);
            fail();
        } catch (Api.Failure waiting) {
            assertEquals(429, waiting.status);
        }
    }

    private String downloadStatus() {
        // Empty when no status has been written.
        return Store.prefs(app).getString("download_status", "");
    }

    @Test public void theServiceQueuesNotifiesAndStopsAtTheLicenceRefusal() throws Exception {
        // Starts the service with the game extra, as a download request would, using start id 1.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("game", "lorrorex-tetris"))
                .create().startCommand(0, 1);
        // The first notification posted announces that the download is being prepared.
        assertEquals("Preparando download", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentText().toString());
        String account = Store.prefs(app).getString("account", "");
        // The request is queued for the signed-in account before the work finishes.
        assertTrue(DownloadQueue.get(app).find(account, "lorrorex-tetris") != null);
        // The status is written after startCommand returns, so it is polled every 50 ms for up to
        // 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!downloadStatus().equals("Seu acesso não permite este download.") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("Seu acesso não permite este download.", downloadStatus());
        // The licence refusal leaves the row failed.
        assertEquals("failed", DownloadQueue.get(app).find(account, "lorrorex-tetris").getString("state"));

    }

    @Test public void pausarFromTheNotificationPausesTheQueue() throws Exception {
        String account = Store.prefs(app).getString("account", "");
        // Queued first so the cancel action finds a row to pause.
        DownloadQueue.get(app).enqueue(app, "gba-demo");
        // The cancel action arrives with start id 2 and no game extra.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).setAction("cancel"))
                .create().startCommand(0, 2);
        assertEquals("paused", DownloadQueue.get(app).find(account, "gba-demo").getString("state"));
    }

    @Test public void aSignedOutQueueIsRefusedWithItsMessage() {
        // Without a session the service must refuse before queuing anything.
        Session.clear(app);
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("game", "lorrorex-tetris"))
                .create().startCommand(0, 1);
        // The refusal message is written to download_status directly.
        assertEquals("Entre na sua conta para baixar jogos.", downloadStatus());
        // Written for the game asked for, so the catalogue shows it on that game's line.
        assertEquals("lorrorex-tetris", Store.prefs(app).getString("download_game", ""));
    }

    @Test public void theRecoveryJobDrainsWhatIsQueued() throws Exception {
        String account = Store.prefs(app).getString("account", "");
        DownloadQueue.get(app).enqueue(app, "snes-demo");
        // drain returns false here, after processing the queued row.
        assertFalse(DownloadRuntime.drain(app, (label, percent) -> {}));
        assertEquals("failed", DownloadQueue.get(app).find(account, "snes-demo").getString("state"));
        // The row keeps the licence refusal as its message.
        assertEquals("Seu acesso não permite este download.", DownloadQueue.get(app).find(account, "snes-demo").getString("message"));
    }

    private static JSONObject manifest(String entrypoint, JSONObject... files) throws Exception {
        org.json.JSONArray list = new org.json.JSONArray();
        for (JSONObject file : files) list.put(file);
        // Builds a manifest with id regras and version 1 around the given entrypoint and file
        // entries.
        return new JSONObject().put("id", "regras").put("version", 1).put("entrypoint", entrypoint).put("files", list);
    }

    private static JSONObject file(String path, long size) throws Exception {
        // Each entry hashes its own path bytes and names object x, since validation refuses every
        // case before anything is fetched.
        return new JSONObject().put("path", path).put("size", size).put("sha256", Store.sha(path.getBytes("UTF-8"))).put("object", "x");
    }

    @Test public void packageManifestsAreCheckedBeforeAnyTransfer() throws Exception {
        // Each row pairs a manifest with its expected refusal: size 0, a duplicated path, a path
        // escaping the package with .., the reserved package.json, a as both a file and the parent
        // of a/b, an entrypoint absent from files, version 0, a manifest_id of curto, and no files
        // at all.
        Object[][] cases = {
                {manifest("a", file("a", 0)), "Manifesto inválido"},
                {manifest("a", file("a", 1), file("a", 1)), "Manifesto inválido"},
                {manifest("../fora", file("../fora", 1)), "Caminho fora do pacote"},
                {manifest("package.json", file("package.json", 1)), "Caminho reservado ou ambíguo"},
                {manifest("a", file("a", 1), file("a/b", 1)), "Conflito de caminhos"},
                {manifest("outro", file("a", 1)), "Entrada ausente"},
                {manifest("a", file("a", 1)).put("version", 0), "Versão inválida"},
                {manifest("a", file("a", 1)).put("manifest_id", "curto"), "Revisão inválida"},
                {manifest("a"), "Pacote inválido"}};
        for (Object[] test : cases) {
            try {
                Packages.download(app, (JSONObject) test[0], quiet);
                fail("accepted " + test[0]);
            } catch (java.io.IOException refused) {
                // The manifest text is the failure message, so a failing row names itself.
                assertEquals(test[0].toString(), test[1], refused.getMessage());
            }
        }
    }

    @Test public void safeZipChecksItsListAndEachMemberSize() throws Exception {
        // The archive is read directly from panel.data rather than downloaded.
        File zip = new File(System.getProperty("panel.data"), "objects/ps1-demo.zip");
        File dir = Store.file(app, "zip");
        dir.mkdirs();
        // The second file of the ticket is the archive, and its first extract entry describes
        // demo.bin.
        JSONObject member = ObjectDownload.authorize(app, "psx-demo", null).getJSONArray("files").getJSONObject(1)
                .getJSONArray("extract").getJSONObject(0);
        // The same member listed a second time under outro.bin must be refused as an invalid list.
        org.json.JSONArray twice = new org.json.JSONArray().put(member).put(new JSONObject(member.toString()).put("path", "outro.bin"));
        // A declared size one byte larger than the member must be refused.
        org.json.JSONArray wrongSize = new org.json.JSONArray().put(new JSONObject(member.toString()).put("size", member.getLong("size") + 1));
        Object[][] cases = {{twice, "Manifesto ZIP inválido"}, {wrongSize, "Tamanho ZIP divergente"}};
        for (Object[] test : cases) {
            try {
                SafeZip.extract(zip, dir, (org.json.JSONArray) test[0]);
                fail();
            } catch (java.io.IOException refused) {
                assertEquals(test[1], refused.getMessage());
            }
        }
        // With the correct single-entry list the extraction succeeds and demo.bin carries the
        // listed hash.
        SafeZip.extract(zip, dir, new org.json.JSONArray().put(member));
        assertEquals(member.getString("sha256"), Store.sha(new File(dir, "demo.bin")));
    }

    @Test public void aPartOfAnotherVersionOrETagStartsOver() throws Exception {
        JSONObject ticket = ObjectDownload.authorize(app, "gba-demo", null);
        JSONObject file = ticket.getJSONArray("files").getJSONObject(0);
        byte[] whole = object("gba-demo.gba");
        File part = Store.file(app, "again/rom.gba.part");
        // A part whose ETag the server no longer has: the server sends the whole file.
        partial(part, new byte[1000], file.getString("sha256"), whole.length, "\"antigo\"");
        ObjectDownload.fetch(app, ticket, file, part, 0, whole.length, quiet);
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        // A part recorded for another file is dropped before anything is asked.
        partial(part, new byte[1000], Store.sha(new byte[1]), 1, "x");
        ObjectDownload.fetch(app, ticket, file, part, 0, whole.length, quiet);
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
    }

    @Test public void queueStatesFollowTheirRules() throws Exception {
        // The queue's database lives as long as the process, so this test keeps to its own account.
        String account = "abababababababababababababababab";
        // commit writes synchronously, so enqueue reads this account.
        Store.prefs(app).edit().putString("account", account).commit();
        DownloadQueue queue = DownloadQueue.get(app);
        queue.enqueue(app, "lorrorex-tetris");
        // The queue orders by time of request.
        android.os.SystemClock.sleep(10);
        Thread.sleep(10);
        queue.enqueue(app, "lorrorex-pong");
        // next returns the oldest queued row.
        assertEquals("lorrorex-tetris", queue.next(account).getString("id"));
        queue.state(account, "lorrorex-tetris", "downloading", "");
        // A downloading row is skipped by next.
        assertEquals("lorrorex-pong", queue.next(account).getString("id"));
        // Asking again does not disturb a row being downloaded.
        queue.enqueue(app, "lorrorex-tetris");
        assertEquals("downloading", queue.find(account, "lorrorex-tetris").getString("state"));
        // pauseQueued changes only rows in the queued state.
        queue.pauseQueued(account);
        assertEquals("paused", queue.find(account, "lorrorex-pong").getString("state"));
        assertEquals("downloading", queue.find(account, "lorrorex-tetris").getString("state"));
        // Asking again for a paused game puts it back in the queued state.
        queue.enqueue(app, "lorrorex-pong");
        assertEquals("queued", queue.find(account, "lorrorex-pong").getString("state"));
        // discardPartials marks the downloading row with its message.
        queue.discardPartials();
        assertEquals("Arquivos incompletos descartados", queue.find(account, "lorrorex-tetris").getString("message"));
        queue.remove(account, "lorrorex-pong");
        // After remove the row is no longer found.
        assertEquals(null, queue.find(account, "lorrorex-pong"));
    }
}
