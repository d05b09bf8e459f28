/*
 * Drives the app's update screen and its account menu under Robolectric, against the local panel
 * process that Host.device starts before each test. Update tests change what the server offers by
 * rewriting update.json in the panel's working folder; the server reads that file on every
 * request, so no restart is needed. The @After hook resets the file to "no update" so that no test
 * inherits another test's release. Account tests sign in, reach the expired-plan notice, then call
 * MainActivity's private account() or home() by reflection to open the menus that the licence
 * check would open. Every screen starts by pressing A to clear the intro.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.view.KeyEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App updates against the update server's stand-in, and MainActivity's account menu. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesAndAccountTest {
    private Application app;
    private Screen screen;

    /**
     * Host.device must run before the Screen is built, because it sets up the keystore,
     * ANDROID_ID, Ethernet connectivity and the panel process that the app reaches as soon as an
     * activity starts.
     */
    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        screen = new Screen(app);
    }

    /**
     * Runs after every test, including failed ones, so the next test starts with the server
     * offering nothing unless that test publishes its own release.
     */
    @After public void noUpdate() throws Exception {
        publish(new JSONObject().put("available", false));
    }

    /**
     * panel.work is set by Host.panel to the copied data folder that the server reads. Writing
     * update.json there is enough for the next GET /v1/app/update to return this record.
     */
    private static void publish(JSONObject update) throws Exception {
        Files.write(new File(System.getProperty("panel.work"), "update.json").toPath(),
                update.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The server swaps "file" for the size, SHA-256 and apk_url of objects/lorrorex-1.0.4.apk. So
     * only min_sdk varies between tests, while version_code 7 and the package name stay fixed.
     */
    private static JSONObject version(int minSdk) throws Exception {
        return new JSONObject().put("available", true).put("version_code", 7).put("version_name", "1.0.4")
                .put("min_sdk", minSdk).put("changelog", "Correções na biblioteca.")
                .put("package_name", "com.lorrorex.games").put("file", "lorrorex-1.0.4.apk");
    }

    private Activity updates() throws Exception {
        Activity screenActivity = screen.create(new Intent(app, UpdateActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro that coming to the foreground plays
        return screenActivity;
    }

    @Test public void checkSaysUpToDateOrNeedsANewerAndroid() throws Exception {
        updates();
        screen.waitForText("Seu aplicativo já está atualizado.");
        // A min_sdk of 99 is above the device's API level. The same build that would otherwise be
        // offered is therefore reported as needing a newer Android after the retry.
        publish(version(99));
        screen.tap("Verificar novamente");
        screen.waitForText("Esta atualização exige um Android mais recente.");
    }

    /**
     * No archive info is registered with the shadow package manager here, so the downloaded bytes
     * are not recognised as a build of this app with a matching signer, and the app must refuse
     * them.
     */
    @Test public void anArchiveThatIsNotASignedBuildIsRefusedAndDropped() throws Exception {
        publish(version(24));
        updates();
        screen.waitForText("Nova versão disponível: 1.0.4");
        assertTrue(screen.show().contains("Correções na biblioteca."));
        screen.tap("Baixar atualização");
        screen.waitForText("Tentar baixar novamente");
        assertTrue(screen.show(), screen.show().contains("APK ou versão incompatível com este aplicativo."));
        // listFiles gives null when app-updates was never created or was removed, so null counts
        // as zero files. Either way, nothing from the refused download may remain.
        File[] left = new File(app.getFilesDir(), "app-updates").listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test public void aVerifiedBuildAsksForPermissionThenGoesToTheInstaller() throws Exception {
        publish(version(24));
        Signature signer = new Signature("0a0b0c0d");
        // The installed package's signer must equal the archive's signer for the download to count
        // as verified. The mutable PackageInfo changes what the app sees for itself.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[]{signer};
        // The device's package parser recognises the published file as build 7 with that signer.
        byte[] apk = Files.readAllBytes(new File(System.getProperty("panel.work"), "objects/lorrorex-1.0.4.apk").toPath());
        // The app-updates file names are keyed by the SHA-256 of the published bytes, the same
        // digest the server advertises. If the digests differed, the paths registered below would
        // not match the app's files.
        String sha = Store.sha(apk);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 7;
        archive.applicationInfo = new android.content.pm.ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 24;
        archive.signatures = new Signature[]{signer};
        // Both the partial (.part) and the finished (.apk) names get the same archive info, so the
        // build is recognised whichever of the two paths the app inspects.
        for (String name : new String[]{sha + ".part", sha + ".apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getFilesDir(), "app-updates/" + name).getPath(), archive);
        Activity activity = updates();
        screen.waitForText("Nova versão disponível: 1.0.4");
        screen.tap("Baixar atualização");
        screen.waitForText("Download concluído. Deseja instalar a atualização?");
        assertTrue(new File(app.getFilesDir(), "app-updates/" + sha + ".apk").isFile());
        // With install permission denied, tapping install must first show the "Permitir
        // instalação" dialog. Dismissing it with "Agora não" leaves the download in place for the
        // second attempt.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        screen.tap("Instalar atualização");
        assertTrue(screen.show(), screen.show().contains("Permitir instalação"));
        screen.tap("Agora não");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.tap("Instalar atualização");
        screen.waitForText("Confirme a instalação na tela do Android.");
        // The installer was started for a result. Its ACTION_VIEW intent points at a content URI
        // under the app's own updates authority, not at a raw file path.
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("com.lorrorex.games.updates", installer.getData().getAuthority());
    }

    /**
     * Checks that maybePrompt returns while another thread is mid-download, instead of blocking
     * until that download ends.
     */
    @Test public void theUpdatePromptDoesNotWaitForADownloadInProgress() throws Exception {
        publish(version(24));
        AppUpdates.Info info = AppUpdates.check(app);
        CountDownLatch downloading = new CountDownLatch(1), finish = new CountDownLatch(1);
        Thread download = new Thread(() -> {
            try {
                // The first progress callback signals the test and then blocks until finish is
                // released, which holds the download open partway. The download's outcome is not
                // checked, so its exceptions are swallowed.
                AppUpdates.download(app, info, percent -> {
                    downloading.countDown();
                    try { finish.await(); } catch (InterruptedException stop) { }
                });
            } catch (Exception refused) { }
        });
        download.start();
        // Waits up to 20 s for the first progress report. Without it, the prompt could run before
        // any download had begun and the test would prove nothing.
        assertTrue(downloading.await(20, TimeUnit.SECONDS));
        Activity activity = updates();
        Thread prompt = new Thread(() -> AppUpdates.maybePrompt(activity));
        prompt.start();
        // A prompt thread still alive after 5 s counts as waiting. The flag is read before finish
        // is released, because releasing it would let a waiting prompt finish and hide the stall.
        prompt.join(5000);
        boolean waited = prompt.isAlive();
        finish.countDown();
        download.join();
        prompt.join();
        assertFalse("the prompt waited for the download", waited);
        screen.waitForText("Atualização disponível · 1.0.4");
    }

    private MainActivity accountMenu(String user, String password) throws Exception {
        SessionApiTest.signIn(app, user, password);
        MainActivity main = (MainActivity) screen.create(new Intent(app, MainActivity.class).putExtra("front_menu", "account"));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        // The signed-in account's plan has expired, so the licence check stops at this notice. The
        // menu is reached by invoking account() directly.
        screen.waitForText("Seu plano venceu.");
        // Behind the licence check: the menu that home() opens once access is granted.
        java.lang.reflect.Method account = MainActivity.class.getDeclaredMethod("account");
        account.setAccessible(true);
        // account() is private, so setAccessible is needed. settle lets the menu's dialog appear
        // before its header is checked.
        account.invoke(main);
        screen.settle();
        assertTrue(screen.show(), screen.show().contains("Conta LorroRex · Direta"));
        return main;
    }

    @Test public void accountMenuRenewPrivacyLicencesDevicesAndSignOut() throws Exception {
        MainActivity main = accountMenu("ana", "senha-da-ana-123");
        screen.tap("Renovar acesso");
        // The renewal screen names the device by the installation value kept in the app's prefs.
        // "?" cannot be shown, so a missing value fails this check.
        assertTrue(screen.show().contains("Dispositivo: " + Store.prefs(app).getString("installation", "?")));
        // Re-checking access goes back to the server, which still reports the plan as expired. The
        // menu is then reopened through reflection.
        screen.tap("Verificar acesso");
        screen.waitForText("Seu plano venceu.");
        java.lang.reflect.Method account = MainActivity.class.getDeclaredMethod("account");
        account.setAccessible(true);
        account.invoke(main);
        screen.tap("Privacidade");
        assertTrue(screen.show().contains("Acesso offline até 24 horas"));
        screen.tap("Entendi");
        // Each item's dialog replaces the menu, so account() is invoked again before every next
        // item.
        account.invoke(main);
        screen.tap("Licenças dos motores");
        screen.waitForText("mgba-facdb8f");
        assertTrue(screen.show().contains("GNU GENERAL PUBLIC LICENSE"));
        screen.tap("OK");
        account.invoke(main);
        screen.tap("Dispositivos");
        screen.waitForText("Dispositivos vinculados");
        assertTrue(screen.show().contains(Store.prefs(app).getString("installation", "?")));
        screen.tap(Store.prefs(app).getString("installation", "?"));
        screen.tap("OK");
        account.invoke(main);
        screen.tap("Sair");
        // Signing out empties the stored session token and returns to the login form, whose button
        // reads ENTRAR.
        assertEquals("", Session.token(app));
        assertTrue(screen.show().contains("ENTRAR"));
    }

    /**
     * A wrong password must leave the account and session intact. Only the correct one deletes the
     * account and clears the token.
     */
    @Test public void deletingTheAccountNeedsItsPassword() throws Exception {
        accountMenu("edu", "senha-do-edu-123");
        screen.tap("Excluir conta");
        screen.type("Confirme sua senha", "errada");
        screen.tap("Excluir");
        // Waits for the error dialog, whose only button is OK, before checking that the token
        // survived.
        screen.waitFor(() -> screen.dialog() != null && screen.show().contains("OK"));
        assertFalse(Session.token(app).isEmpty());
        MainActivity main = (MainActivity) screen.front();
        java.lang.reflect.Method account = MainActivity.class.getDeclaredMethod("account");
        account.setAccessible(true);
        screen.tap("OK");
        account.invoke(main);
        screen.tap("Excluir conta");
        screen.type("Confirme sua senha", "senha-do-edu-123");
        screen.tap("Excluir");
        // Deletion clears session_token in prefs asynchronously, so the test waits for that before
        // expecting the login form.
        screen.waitFor(() -> Store.prefs(app).getString("session_token", "").isEmpty());
        screen.waitForText("ENTRAR");
        assertNotNull(main);
    }

    /**
     * Reads the launcher shortcuts declared in MainActivity's android.app.shortcuts meta-data,
     * then follows each one past the licence check to where it leads.
     */
    @Test public void theLauncherShortcutsReachTheAccountMenuAndTheControls() throws Exception {
        java.util.Map<String, Intent> shortcuts = new java.util.HashMap<>();
        PackageManager packages = app.getPackageManager();
        XmlResourceParser xml = packages.getActivityInfo(new ComponentName(app, MainActivity.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(packages, "android.app.shortcuts");
        String android = "http://schemas.android.com/apk/res/android", label = null;
        // The parse relies on document order. A shortcut tag sets the current label, its intent
        // tag maps that label to an explicit intent, and any extra tags then add extras to that
        // same intent. An intent seen before any shortcut would be stored under a null label.
        for (int event = xml.next(); event != xml.END_DOCUMENT; event = xml.next()) {
            if (event != xml.START_TAG) continue;
            if (xml.getName().equals("shortcut"))
                label = app.getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0));
            else if (xml.getName().equals("intent"))
                shortcuts.put(label, new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass")));
            else if (xml.getName().equals("extra"))
                shortcuts.get(label).putExtra(xml.getAttributeValue(android, "name"), xml.getAttributeValue(android, "value"));
        }
        // Exactly these two short labels must be declared. An extra or renamed shortcut fails
        // here.
        assertEquals(java.util.Set.of("Conta", "Controles"), shortcuts.keySet());
        SessionApiTest.signIn(app, "ana", "senha-da-ana-123");
        screen.hold(ControlsActivity.class);
        java.lang.reflect.Method home = MainActivity.class.getDeclaredMethod("home");
        home.setAccessible(true);
        for (String shortcut : new String[] {"Conta", "Controles"}) {
            MainActivity main = (MainActivity) screen.create(shortcuts.get(shortcut));
            screen.key(KeyEvent.KEYCODE_BUTTON_A);
            screen.waitForText("Seu plano venceu.");
            // Behind the licence check: where the granted access leads.
            home.invoke(main);
            screen.settle();
            // Conta must open the full account menu with every item. Controles must leave
            // ControlsActivity in front. screen.close ends each activity before the next shortcut
            // is launched.
            if (shortcut.equals("Conta"))
                for (String item : new String[] {"Conta LorroRex · Direta", "Renovar acesso", "Privacidade",
                        "Licenças dos motores", "Excluir conta", "Dispositivos", "Sair"})
                    assertTrue(screen.show(), screen.show().contains(item));
            else assertTrue(screen.front() instanceof ControlsActivity);
            screen.close();
        }
    }
}
