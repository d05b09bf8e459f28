/*
 * Robolectric tests that sign in an account on a stubbed host before each test and read the
 * account id back, because favourite and recent keys and the page-cache file name embed it. The
 * tests call FrontCatalog.page with a section, a query, a filter and a page index, run
 * CatalogMusic's playlist against Robolectric's media player, and check FrontCatalog.cached and
 * LoadingScene's private reader against the same cache.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorrorex.stubs.Host;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** FrontCatalog.page's filters and paging, and the page cache's fallback and refusals. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    private Application app;
    private String account;

    @Before public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        // Runs before every test, so each test starts signed in, with the account and device prefs
        // set.
        SessionApiTest.signIn(app, "ana", "senha-da-ana-123");
        account = Store.prefs(app).getString("account", "");
    }

    /**
     * Joins the titles with a trailing ';', which is why every expected string ends in ';'.
     */
    private static String titles(JSONObject page) throws Exception {
        JSONArray games = page.getJSONArray("games");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < games.length(); i++) out.append(games.getJSONObject(i).getString("title")).append(';');
        return out.toString();
    }

    @Test public void sectionsPageBySixty() throws Exception {
        JSONObject gb = new JSONObject().put("id", "lib-gb").put("title", "Game Boy");
        JSONObject first = FrontCatalog.page(app, gb, "", "all", 0);
        // The Game Boy section has 62 games: page 0 holds 60 and page 1 holds the remaining 2, and
        // the query "pong" narrows the list to one.
        assertEquals(62, first.getInt("total"));
        assertEquals(60, first.getJSONArray("games").length());
        assertEquals(2, FrontCatalog.page(app, gb, "", "all", 1).getJSONArray("games").length());
        assertEquals("Pong LorroRex;", titles(FrontCatalog.page(app, gb, "pong", "all", 0)));
    }

    @Test public void favouritesRecentsAndDownloadsFilterByIds() throws Exception {
        JSONObject search = new JSONObject().put("id", "section:search").put("title", "Buscar");
        assertEquals(0, FrontCatalog.page(app, search, "", "favorite", 0).getInt("total"));
        // Keys have the form "favorite:<account>:<id>" and "recent:<account>:<id>"; the recent
        // filter puts the larger timestamp first, so Tetris (200) comes before Pong (100).
        Store.prefs(app).edit().putBoolean("favorite:" + account + ":snes-demo", true)
                .putLong("recent:" + account + ":lorrorex-pong", 100L)
                .putLong("recent:" + account + ":lorrorex-tetris", 200L).commit();
        assertEquals("Demo 16 bits;", titles(FrontCatalog.page(app, search, "", "favorite", 0)));
        assertEquals("Tetris LorroRex;Pong LorroRex;", titles(FrontCatalog.page(app, search, "", "recent", 0)));
        // Installing gba-demo is what makes it appear under the "downloaded" filter.
        EngineTest.install(app, "gba-demo", "gba", "mgba-facdb8f", "rom");
        assertEquals("Aventura de bolso;", titles(FrontCatalog.page(app, search, "", "downloaded", 0)));
    }

    @Test public void cloudSectionsFilterDownloadsByConsole() throws Exception {
        JSONObject psx = new JSONObject().put("id", "cloud:psx").put("console", "PlayStation");
        assertEquals("Demo PlayStation;", titles(FrontCatalog.page(app, psx, "", "all", 0)));
        Packages.download(app, ObjectDownload.authorize(app, "psx-demo", null), (done, total) -> {});
        Packages.download(app, ObjectDownload.authorize(app, "lorrorex-pong", null), (done, total) -> {});
        // Both packages are downloaded, but the cloud:psx section keeps only those whose console
        // is PlayStation, so Pong is left out.
        assertEquals("Demo PlayStation;", titles(FrontCatalog.page(app, psx, "", "downloaded", 0)));
    }

    @Test public void theMusicOutlivesAPlaylistEmptiedWhileATrackPlays() throws Exception {
        // Every media source reports a duration of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CatalogMusic music = new CatalogMusic(app);
        music.playlist(new JSONArray().put(new JSONObject().put("kind", "audio")
                .put("path", "/v1/library/media/80a3bdbdb0fc2d697ce18a874607780dbb3d3ad0f7c0128b4b4b34f6e06b81cb")));
        music.active(true);
        // Polls up to 100 times at 50 ms (about 5 seconds), idling the main looper so that
        // playback callbacks can run.
        for (int i = 0; i < 100 && !music.status().equals("Música ambiente ativa"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Música ambiente ativa", music.status());
        music.playlist(new JSONArray());
        // The track ends with no playlist left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        music.close();
    }

    @Test public void aStaleCacheServesOfflineButNotARefusedSession() throws Exception {
        String path = "/v1/library/inexistente";
        File cache = Store.file(app, "front-pages-v3/" + Store.sha(("https://catalog.example:" + account + ":"
                + Store.prefs(app).getString("device", "") + path).getBytes("UTF-8")) + ".json");
        Store.atomic(cache, "{\"games\":[]}".getBytes("UTF-8"));
        assertTrue(FrontCatalog.cached(app, path).getBoolean("offline"));
        // With this token, cached must throw a 401 Api.Failure and not return the cached page.
        Store.prefs(app).edit().putString("session_token", "recusado").commit();
        try {
            FrontCatalog.cached(app, path);
            fail("a refused session must not read the cache");
        } catch (Api.Failure refused) {
            assertEquals(401, refused.status);
        }
    }

    @Test public void theLoadingSceneFindsTheCatalogueCache() throws Exception {
        JSONObject systems = FrontCatalog.cached(app, "/v1/library/systems");
        // cachedCatalog is private, so it is reached by reflection and invoked with a null
        // receiver because it is static.
        java.lang.reflect.Method cachedCatalog = LoadingScene.class.getDeclaredMethod("cachedCatalog",
                android.content.Context.class, String.class);
        cachedCatalog.setAccessible(true);
        JSONObject read = (JSONObject) cachedCatalog.invoke(null, app, "/v1/library/systems");
        assertEquals(systems.toString(), read.toString());
    }
}
