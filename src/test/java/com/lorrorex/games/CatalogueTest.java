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
    private Activity catalogue;

    @Before public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        screen = new Screen(app);
    }

    private void open(String user, String password) throws Exception {
        Session.login(app, Api.call(app, "POST", "/v1/auth/login", SessionApiTest.credentials(app, user, password)));
        catalogue = screen.create(new Intent(app, FrontendActivity.class));
        java.lang.reflect.Field resumed = FrontendActivity.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        resumed.set(catalogue, true);
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro that coming to the foreground plays
    }

    private void open() throws Exception {
        Store.prefs(app).edit().putString("usage_mode", "mobile").putBoolean("controls-introduction-completed-v1", true).commit();
        open("ana", "senha-da-ana-123");
        screen.waitForText("PlayStation · disponíveis");
    }

    private void list(String section) throws Exception {
        screen.tap(section);
        screen.tap("Abrir seleção");
        screen.waitForText("Página 1 de");
    }

    /** The options entry: its card opens it, or selects it for "Abrir seleção". */
    private void options() {
        screen.tap("Opções");
        if (screen.dialog() == null) screen.tap("Abrir seleção");
    }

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
        assertTrue(Store.prefs(app).getBoolean("favorite:0a1b2c3d4e5f60718293a4b5c6d7e8f9:lorrorex-pong", false));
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
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("lorrorex-tetris", service.getStringExtra("game"));
    }

    @Test public void aGameWithoutPackageIsPreparedOrExplained() throws Exception {
        open();
        list("Buscar");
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
        screen.tap("Salvar");
        assertTrue(screen.show(), screen.show().contains("10"));
        screen.type("Nova senha (mínimo 10 caracteres)", "nova-senha-da-dora");
        screen.type("Confirme a nova senha", "nova-senha-da-dora");
        screen.tap("Salvar");
        screen.waitFor(() -> !screen.show().contains("Confirme a nova senha"));
        // The panel took the new password: signing in with it works.
        Api.call(app, "POST", "/v1/auth/login", SessionApiTest.credentials(app, "dora", "nova-senha-da-dora"));
        options();
        screen.tap("Conta e acesso");
        screen.waitForText("Login: dora");
        screen.tap("Deslogar");
        screen.tap("Deslogar");
        assertEquals("", Session.token(app));
        assertTrue(screen.show(), screen.front() instanceof MainActivity);
    }

    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
