/*
 * Robolectric tests that drive the catalogue screen through the Screen helper and then check what
 * it stored in preferences, what it started and what it shows. Each test gets a fresh application,
 * device set-up and Screen. open signs in, creates FrontendActivity, sets its private resumed flag
 * by reflection and dismisses the intro. list and options then move through the catalogue's cards
 * and menus. Assertions read Store preferences, the Session token, started services, and the
 * intent of the front activity. After each test, end polls the activity's private io executor so
 * that background work does not spill into the next test.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogue's jobs, behind the licence check: a signed-in account on the panel stand-in, and
 * FrontendActivity created (and marked resumed) without its resume, whose check would send it to
 * MainActivity since the stand-in grants no offline lease.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private Application app;
    private Screen screen;
    /**
     * Assigned only by open; end reads its private io field.
     */
    private Activity catalogue;

    /**
     * Runs before each test, so every test starts from a new Host device and a new Screen on the
     * same application object.
     */
    @Before public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        screen = new Screen(app);
    }

    /**
     * Waits for the catalogue's workers to finish, so none of them posts into the next test's
     * set-up; what they posted here is dropped with this test's main thread.
     */
    @After public void end() throws Exception {
        // With no catalogue created there is no executor to wait on.
        if (catalogue == null) return;
        // The executor is private, so it is read by reflection; the cast throws ClassCastException
        // if the field holds another kind of executor.
        java.lang.reflect.Field io = FrontendActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ThreadPoolExecutor workers = (ThreadPoolExecutor) io.get(catalogue);
        // Polls every 50 ms for at most 300 rounds, about 15 seconds in all. It stops as soon as
        // no task is running and the queue is empty, and it returns quietly when the limit is
        // reached.
        for (int i = 0; i < 300 && (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()); i++) Thread.sleep(50);
    }

    private void open(String user, String password) throws Exception {
        // Signing in comes before create, so the catalogue starts with a stored session.
        SessionApiTest.signIn(app, user, password);
        catalogue = screen.create(new Intent(app, FrontendActivity.class));
        // create does not run the resume step, so the private flag the activity keeps for that
        // state is set to true by hand.
        java.lang.reflect.Field resumed = FrontendActivity.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        resumed.set(catalogue, true);
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro that coming to the foreground plays
    }

    private void open() throws Exception {
        // Pre-storing the device mode and the controls-intro flag skips both first-run prompts,
        // which firstRunAsksTheDeviceModeAndShowsTheControlsWelcome covers by using the
        // two-argument open instead.
        Store.prefs(app).edit().putString("usage_mode", "mobile").putBoolean("controls-introduction-completed-v1", true).commit();
        open("ana", "senha-da-ana-123");
        screen.waitForText("PlayStation · disponíveis");
    }

    /** A section's card opens it (or selects it for "Abrir seleção"). */
    private void list(String section) throws Exception {
        screen.tap(section);
        // If the tap only selected the card and no page label appeared, the "Abrir seleção" button
        // opens it.
        if (!screen.show().contains("Página")) screen.tap("Abrir seleção");
        // Waits until page 1 is shown and the loading text has gone, so later taps land on a
        // filled list.
        screen.waitFor(() -> screen.show().contains("Página 1 de") && !screen.show().contains("Carregando lista…"));
    }

    private void options() {
        screen.tap("Opções");
        // When the tap only selected the options entry and no dialog opened, it is opened with
        // "Abrir seleção".
        if (screen.dialog() == null) screen.tap("Abrir seleção");
    }

    /**
     * No preferences are pre-stored here, so the device-mode prompt and then the controls welcome
     * appear. Each answer is checked in preferences right after its button.
     */
    @Test public void firstRunAsksTheDeviceModeAndShowsTheControlsWelcome() throws Exception {
        open("ana", "senha-da-ana-123");
        screen.waitForText("Selecione seu tipo de dispositivo");
        screen.tap("Celular / Tablet");
        screen.tap("CONFIRMAR");
        assertEquals("mobile", Store.prefs(app).getString("usage_mode", ""));
        screen.waitForText("Controles do LorroRex");
        screen.tap("Continuar");
        assertTrue(Store.prefs(app).getBoolean("controls-introduction-completed-v1", false));
    }

    @Test public void carouselListSearchAndDetails() throws Exception {
        open();
        String carousel = screen.show();
        assertTrue(carousel, carousel.contains("Coleções"));
        list("Buscar");
        screen.waitForText("download 4.0 KiB");
        assertTrue(screen.show().contains("Peças que caem, em homebrew livre."));
        assertTrue(screen.show().contains("Baixar"));
        // The clock moves 400 ms after typing before the test waits for the narrowed results. The
        // pong query must leave the Tetris entry out.
        screen.type("Buscar no catálogo completo", "pong");
        screen.advance(400);
        screen.waitForText("Duas raquetes e uma bola.");
        assertFalse(screen.show().contains("Tetris LorroRex"));
    }

    @Test public void favouritesAndTheFilter() throws Exception {
        open();
        list("Buscar");
        screen.tap("Pong LorroRex");
        screen.tap("☆ Favorito");
        // The star stores a true boolean under a favorite: key whose last part is the game id.
        assertTrue(Store.prefs(app).getBoolean("favorite:0a1b2c3d4e5f60718293a4b5c6d7e8f9:lorrorex-pong", false));
        // find returns the first Spinner met depth-first. Position 2 is expected to show the
        // favourites, so the list shrinks to the starred game.
        Spinner filter = find(catalogue.getWindow().getDecorView(), Spinner.class);
        filter.setSelection(2);
        screen.settle();
        screen.waitFor(() -> screen.show().contains("Favoritos") && !screen.show().contains("Tetris LorroRex"));
        assertTrue(screen.show().contains("Pong LorroRex"));
    }

    @Test public void downloadStartsTheServiceForThePackage() throws Exception {
        open();
        list("Buscar");
        screen.waitForText("download 4.0 KiB");
        screen.tap("Baixar");
        // Tapping Baixar should have queued a service start on the application; the first one must
        // be DownloadService, with the game id as the "game" extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("lorrorex-tetris", service.getStringExtra("game"));
    }

    @Test public void aGameWithoutPackageIsPreparedOrExplained() throws Exception {
        open();
        list("Buscar");
        // The corrida search should yield an entry marked "Integração pendente", which opens a
        // view with Voltar. The aventura search should yield one offering "Preparar e baixar",
        // which moves it to "Preparando".
        screen.type("Buscar no catálogo completo", "corrida");
        screen.advance(400);
        screen.waitForText("Integração pendente");
        screen.tap("Integração pendente");
        assertTrue(screen.show(), screen.show().contains("Voltar"));
        screen.tap("Voltar");
        screen.type("Buscar no catálogo completo", "aventura");
        screen.advance(400);
        screen.waitForText("Preparar e baixar");
        screen.tap("Preparar e baixar");
        screen.waitForText("Preparando");
    }

    @Test public void accountDialogPasswordChangeAndSignOut() throws Exception {
        Store.prefs(app).edit().putString("usage_mode", "mobile").putBoolean("controls-introduction-completed-v1", true).commit();
        open("dora", "senha-da-dora-123");
        screen.waitForText("PlayStation · disponíveis");
        options();
        screen.tap("Conta e acesso");
        screen.waitForText("Login: dora");
        assertTrue(screen.show().contains("Vencimento: 01/01/2030"));
        screen.tap("Alterar senha");
        screen.type("Senha atual", "senha-da-dora-123");
        screen.type("Nova senha (mínimo 10 caracteres)", "curta");
        screen.type("Confirme a nova senha", "curta");
        // Five characters are below the minimum, so the dialog stays open and shows a text
        // containing 10. The valid pair that follows closes it.
        screen.tap("Salvar");
        assertTrue(screen.show(), screen.show().contains("10"));
        screen.type("Nova senha (mínimo 10 caracteres)", "nova-senha-da-dora");
        screen.type("Confirme a nova senha", "nova-senha-da-dora");
        screen.tap("Salvar");
        screen.waitFor(() -> !screen.show().contains("Confirme a nova senha"));
        screen.tap("Voltar"); // the account dialog beneath
        // The panel took the new password: signing in with it works.
        Api.call(app, "POST", "/v1/auth/login", SessionApiTest.credentials(app, "dora", "nova-senha-da-dora"));
        options();
        screen.tap("Conta e acesso");
        screen.waitForText("Login: dora");
        // Deslogar is tapped twice. Afterwards the stored token must be empty and MainActivity
        // must be in front.
        screen.tap("Deslogar");
        screen.tap("Deslogar");
        assertEquals("", Session.token(app));
        assertTrue(screen.show(), screen.front() instanceof MainActivity);
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, the first
     * match wins, and null comes back when nothing in the tree matches.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The player refuses to start without offline access; its only button leaves. */
    private void leavePlayer() throws Exception {
        screen.waitForText("Seu acesso não permite esta operação.");
        screen.tap("Voltar");
        // Voltar must bring the catalogue back to the front, not close the whole task.
        assertTrue(screen.front() instanceof FrontendActivity);
    }

    /**
     * The search list spans two pages. › moves forward, L1 goes back a page and R1 goes forward
     * again.
     */
    @Test public void pagesChangeByButtonAndShoulderKeys() throws Exception {
        open();
        list("Buscar");
        screen.waitForText("Buscar · Página 1 de 2");
        screen.tap("›");
        screen.waitForText("Buscar · Página 2 de 2");
        screen.key(KeyEvent.KEYCODE_BUTTON_L1);
        screen.waitForText("Buscar · Página 1 de 2");
        screen.key(KeyEvent.KEYCODE_BUTTON_R1);
        screen.waitForText("Buscar · Página 2 de 2");
    }

    @Test public void theGameMenuPlaysContinuesLoadsASlotAndRemovesTheDownload() throws Exception {
        // The package and a save exist before the catalogue opens. The rom hash from the installed
        // package.json and rom.bin keys both the engine set-up and slot 2.
        screen.hold(PlayerActivity.class);
        SessionApiTest.signIn(app, "ana", "senha-da-ana-123");
        EngineTest.install(app, "lorrorex-tetris", "gb", "peanut-gb-d0bcca7", "rom de tetris");
        java.io.File rom = new java.io.File(Packages.directory(app, "lorrorex-tetris"), "rom.bin");
        GameEngine engine = GameEngine.from(app, LocalPerformance.apply(app, Store.json(new java.io.File(rom.getParentFile(), "package.json")), Store.sha(rom)), rom);
        engine.loadFile(rom);
        SaveFiles.saveSlot(app, "lorrorex-tetris", Store.sha(rom), 5, engine, 2);
        open();
        list("Buscar");
        screen.waitForText("Jogar");
        screen.tap("Tetris LorroRex");
        screen.tap("Slot 2 · slot 2");
        // Choosing a slot puts that slot number in the loadSlot extra of the activity that opens.
        assertEquals(2, screen.front().getIntent().getIntExtra("loadSlot", 0));
        leavePlayer();
        screen.tap("Tetris LorroRex");
        screen.tap("Jogar");
        // Jogar starts the player with batteryOnly true and the game id.
        assertTrue(screen.front().getIntent().getBooleanExtra("batteryOnly", false));
        assertEquals("lorrorex-tetris", screen.front().getIntent().getStringExtra("game"));
        leavePlayer();
        screen.tap("Tetris LorroRex");
        screen.tap("Remover download (preserva saves)");
        screen.tap("Remover");
        screen.waitFor(() -> !Packages.installed(app, "lorrorex-tetris"));
        // The hash is taken from the same text passed to install. A loadSlot result of zero or
        // more shows that slot 2 is still there after the package was removed.
        assertEquals(1, SaveFiles.loadSlot(app, "lorrorex-tetris", Store.sha("rom de tetris".getBytes(java.nio.charset.StandardCharsets.UTF_8)), engine, 2) >= 0 ? 1 : 0);
    }

    @Test public void collectionsOfficialAndPersonal() throws Exception {
        open();
        screen.tap("Coleções"); // its card opens the collections, read from the theme
        // The official collection is listed with its count of 2. "Criar" adds a personal one,
        // which then shows as "pessoal · 0".
        screen.waitForText("Seleção da casa · 2");
        screen.tap("Criar coleção");
        // The name field is the first EditText in the open dialog.
        find(screen.dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("Minha");
        screen.tap("Criar");
        screen.waitForText("Minha · pessoal · 0");
        screen.tap("Seleção da casa · 2");
        screen.waitForText("Demo 16 bits");
        screen.tap("Demo 16 bits");
        screen.tap("Adicionar à coleção pessoal");
        screen.tap("Minha");
        assertTrue(Store.prefs(app).getStringSet("collection:0a1b2c3d4e5f60718293a4b5c6d7e8f9:Minha", null).contains("snes-demo"));
        screen.tap("Demo 16 bits");
        screen.tap("Adicionar à coleção pessoal");
        // Adding the same game to the same personal collection a second time takes it out again,
        // as the second assertion shows.
        screen.tap("Minha");
        assertFalse(Store.prefs(app).getStringSet("collection:0a1b2c3d4e5f60718293a4b5c6d7e8f9:Minha", null).contains("snes-demo"));
    }

    @Test public void theOptionsMenuReachesEverySetting() throws Exception {
        // The three settings activities are held, so each tap only needs to bring the expected
        // class to the front.
        screen.hold(StorageActivity.class, UpdateActivity.class, ControlsActivity.class);
        open();
        String[] entries = {"Armazenamento e downloads", "Atualização", "Controles físicos"};
        Class<?>[] screens = {StorageActivity.class, UpdateActivity.class, ControlsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Before each entry, the test waits until the catalogue is back in front after the
            // previous screen was finished.
            screen.waitFor(() -> screen.front() instanceof FrontendActivity);
            options();
            screen.tap(entries[i]);
            assertEquals(screens[i], screen.front().getClass());
            screen.front().finish();
            screen.settle();
        }
        options();
        screen.tap("Música e prévias");
        assertTrue(screen.show(), screen.show().contains("Música ambiente"));
        screen.tap("Salvar");
        options();
        screen.tap("TV / Celular e controles touch");
        assertTrue(screen.show(), screen.show().contains("Ocultar touch ao conectar gamepad"));
        screen.tap("Cancelar");
        // Last: a new profile recreates the catalogue.
        options();
        screen.tap("Gráficos: Original / Leve / HD");
        screen.tap("Perfil: Original / Leve / HD");
        screen.tap("HD (adaptativo)");
        screen.tap("CONFIRMAR");
        assertEquals("hd", Store.prefs(app).getString("performance_mode", ""));
    }

    @Test public void theHomeCardShowsTheExpiryAndOpensTheAccount() throws Exception {
        open();
        screen.waitForText("Conta");
        // The card's content description must include the expiry text, and tapping "Conta" opens
        // the account dialog.
        HomeStatusView status = find(catalogue.getWindow().getDecorView(), HomeStatusView.class);
        assertTrue(String.valueOf(status.getContentDescription()).contains("Vencimento 01/01/2030 00:00"));
        screen.tap("Conta");
        screen.waitForText("Login: ana");
    }
}
