package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and every job up to the access check, from the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private Screen screen;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        screen = new Screen(app);
    }

    private void launch() {
        screen.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()));
    }

    private void loginForm() {
        launch();
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(screen.show(), screen.front() instanceof MainActivity);
    }

    private void signIn(String user, String password) throws Exception {
        loginForm();
        screen.type("Usuário", user);
        screen.type("Senha", password);
        screen.tap("ENTRAR");
    }

    @Test public void theIntroPlaysAndEndsByKeyBackOrWatchdog() {
        launch();
        assertTrue(screen.front() instanceof IntroActivity);
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(screen.show().contains("ENTRAR"));
        screen.close();
        launch();
        screen.key(KeyEvent.KEYCODE_BACK);
        assertTrue(screen.show().contains("ENTRAR"));
        screen.close();
        launch();
        screen.advance(24_000);
        assertTrue(screen.front() instanceof IntroActivity);
        screen.advance(1_000);
        assertTrue(screen.show().contains("ENTRAR"));
    }

    @Test public void emptyFieldsAreRefusedAndTheEyeShowsThePassword() {
        loginForm();
        screen.tap("ENTRAR");
        assertTrue(screen.show().contains("Informe usuário e senha recebidos do responsável."));
        screen.type("Senha", "segredo");
        assertTrue(screen.field("Senha").getTransformationMethod() instanceof PasswordTransformationMethod);
        screen.tap("Mostrar Senha");
        assertFalse(screen.field("Senha").getTransformationMethod() instanceof PasswordTransformationMethod);
        screen.tap("Ocultar Senha");
        assertTrue(screen.field("Senha").getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test public void aWrongPasswordIsRefusedAndTheButtonComesBack() throws Exception {
        signIn("ana", "errada");
        screen.waitFor(() -> screen.show().contains("Entre novamente na sua conta."));
        assertTrue(screen.show(), findEnter().isEnabled());
        assertEquals("", Session.token(app));
    }

    private android.view.View findEnter() {
        return ((LoginScreen) ((android.view.ViewGroup) screen.front().findViewById(android.R.id.content)).getChildAt(0)).enter;
    }

    @Test public void aRightPasswordSignsInAndTheLicenceRefusal() throws Exception {
        signIn("ana", "senha-da-ana-123");
        screen.waitForText("Seu plano venceu.");
        assertTrue(screen.show().contains("ID LorroRex: " + Store.prefs(app).getString("installation", "?")));
        // A second launch with the stored session goes straight to the access check.
        String token = Session.token(app);
        screen.close();
        launch();
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        screen.waitForText("Seu plano venceu.");
        assertEquals(token, Session.token(app));
    }

    @Test public void anAccountBoundElsewhereGetsTheTransferScreen() throws Exception {
        signIn("bruno", "senha-do-bruno-123");
        screen.waitForText("Esta conta está vinculada a outro aparelho.");
        screen.tap("Solicitar transferência");
        screen.waitForText("Solicitação: aguardando aprovação. Após aprovação, entre novamente.");
        screen.tap("Entrar novamente");
        assertTrue(screen.show().contains("ENTRAR"));
        assertEquals("", Session.token(app));
    }

    @Test public void aTokenThePanelNoLongerKnowsLeavesADenial() throws Exception {
        Store.prefs(app).edit().putString("session_token", "esquecido").putString("account", "0a1b2c3d4e5f60718293a4b5c6d7e8f9").commit();
        loginForm();
        screen.waitForText("Entre novamente na sua conta.");
        screen.close();
        loginForm();
        assertTrue(screen.show().contains("Sessão encerrada. Entre novamente."));
    }

    @Test public void anUnreadableSessionIsReportedOnceAndASignInReplacesIt() throws Exception {
        Store.prefs(app).edit().putInt("session_token", 7).commit();
        loginForm();
        assertTrue(screen.show().contains("Não foi possível ler a sessão salva neste aparelho."));
        screen.tap("Entrar novamente");
        screen.type("Usuário", "ana");
        screen.type("Senha", "senha-da-ana-123");
        screen.tap("ENTRAR");
        screen.waitForText("Seu plano venceu.");
    }
}
