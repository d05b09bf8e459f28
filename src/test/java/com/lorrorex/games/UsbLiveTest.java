/*
 * Drives the receiver's settings screen with a pad that UsbPad.device builds and the shadow
 * UsbManager lists, while UsbPad.press feeds the pad's reports. readingAPad prepares every test in
 * a fixed order: it resets the app's USB statics, sets the pad's transport to direct, opens
 * UsbPadSettingsActivity, waits for the screen to select the pad, and then reads the identity the
 * screen chose. The tests tap through the screen and check what UsbPadProfile and
 * ControllerBindings hold for that identity. endProcess runs after each test, and each test uses
 * its own model name.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;
import com.lorrorex.stubs.UsbPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The USB receiver's settings screen reading a pad live over direct USB, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPad.Connection.class, UsbPad.Request.class})
public class UsbLiveTest {
    private Application app;
    private Screen screen;
    // Set by readingAPad from the activity's own field, so the profile and binding lookups use the
    // key the app chose rather than one built here.
    private String identity;

    /**
     * The app keeps its USB sessions (at most four) and its players in statics for the life of its
     * process; each test starts as a new process would, without them.
     */
    static void newProcess() throws Exception {
        // Forgets every pad the roster lists now, so the next pad joins an empty roster;
        // aLonePadIsPlayerOne relies on this to see player 1.
        for (PlayerRoster.Pad pad : PlayerPorts.roster.list(PlayerPorts.now())) PlayerPorts.roster.forget(pad.session);
        // Both fields are static, so they are read and written with a null receiver; the map is
        // emptied and instance nulled so no earlier test's session can be found.
        java.lang.reflect.Field generic = TwinUsbSession.class.getDeclaredField("generic");
        generic.setAccessible(true);
        ((java.util.Map<?, ?>) generic.get(null)).clear();
        java.lang.reflect.Field instance = TwinUsbSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void end() throws Exception {
        endProcess();
    }

    /** Ends the USB sessions as the process going away would, so that no reader outlives its test. */
    @SuppressWarnings("unchecked")
    static void endProcess() throws Exception {
        // Collected before any detach, so both loops below visit the same sessions whatever
        // detaching does to the map.
        java.util.List<TwinUsbSession> sessions = new java.util.ArrayList<>();
        java.lang.reflect.Field generic = TwinUsbSession.class.getDeclaredField("generic");
        generic.setAccessible(true);
        sessions.addAll(((java.util.Map<?, TwinUsbSession>) generic.get(null)).values());
        java.lang.reflect.Field owner = TwinUsbSession.class.getDeclaredField("owner");
        java.lang.reflect.Field reader = TwinUsbSession.class.getDeclaredField("reader");
        owner.setAccessible(true);
        reader.setAccessible(true);
        // Only sessions that still have an owner are detached, each from its own owner.
        for (TwinUsbSession session : sessions)
            if (owner.get(session) != null) session.detach((UsbActivity) owner.get(session));
        // Polls each reader every 20 ms, idling the main looper so posted work can run, for at
        // most 100 rounds (about two seconds); a reader still set after that does not fail the
        // test.
        for (TwinUsbSession session : sessions)
            for (int wait = 0; reader.get(session) != null && wait < 100; wait++) {
                Thread.sleep(20);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
    }

    private void readingAPad(String model) throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        UsbDevice pad = UsbPad.device(model);
        // The true argument makes the shadow UsbManager report permission as granted for this
        // device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(pad, true);
        // Written before the screen is created, so the choice is in place whenever the app looks
        // it up.
        Store.prefs(app).edit().putString(UsbTransportChoice.key(pad), "direct").commit();
        screen = new Screen(app);
        UsbPadSettingsActivity settings = (UsbPadSettingsActivity) screen.create(new Intent(app, UsbPadSettingsActivity.class));
        // Key A dismisses the screen's intro.
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        // The USB session attaches the screen in front, as the screen's resume does.
        TwinUsbSession.attachAll(settings);
        screen.waitFor(() -> ControllerDiagnostics.text(app).contains(model + ": USB HID · perfil generico editavel"));
        // The pad reports its resting state until the screen has identified it.
        screen.waitFor(() -> { UsbPad.press(0, 8); return screen.show().contains("Controle 1 selecionado"); });
        // The identity the screen selected: the one the app names this pad with.
        java.lang.reflect.Field selected = UsbPadSettingsActivity.class.getDeclaredField("identity");
        selected.setAccessible(true);
        identity = (String) selected.get(settings);
    }

    // HID button 1 is slot 0 of the profile's actions and the binding key b:0; choosing B stores
    // action 1 in both places.
    @Test public void aMappingIsSavedOnceThePadIsRead() throws Exception {
        readingAPad("Controle da sala");
        screen.tap("Avançado");
        screen.tap("Botao HID 1 → Sem ação");
        screen.tap("B (×)");
        screen.tap("Salvar ajustes deste escopo");
        assertTrue(screen.show(), screen.show().contains("Salvo em este dispositivo."));
        assertEquals(1, UsbPadProfile.load(app, identity).actions[0]);
        assertEquals(Integer.valueOf(1), ControllerBindings.usbBase(app, identity).get("b:0"));
    }

    @Test public void theChecklistCapturesAUsbButtonAndSavesTheCorrection() throws Exception {
        readingAPad("Controle do quarto");
        screen.tap("Mapear botões");
        screen.waitForText("Pressione e solte: B (×)");
        // Bit 0 set is HID button 1, which the checklist records as b:0; the resting report that
        // follows releases it.
        UsbPad.press(0b1, 8);
        UsbPad.press(0, 8);
        screen.waitForText("Corrigido e salvo: b:0 → B (×).");
        assertTrue(ControllerBindings.manual(app, "usb:" + identity));
        assertEquals(Integer.valueOf(1), ControllerBindings.usbBase(app, identity).get("b:0"));
        // A later save of the receiver's settings keeps the correction beside its own edit.
        screen.tap("Cancelar");
        screen.tap("Avançado");
        screen.tap("Botao HID 2 → Sem ação");
        screen.tap("A (○)");
        screen.tap("Salvar ajustes deste escopo");
        // After this save, b:0 keeps the checklist's 1 and b:1 (HID button 2) holds 0, the action
        // A gets here.
        assertEquals(Integer.valueOf(1), ControllerBindings.usbBase(app, identity).get("b:0"));
        assertEquals(Integer.valueOf(0), ControllerBindings.usbBase(app, identity).get("b:1"));
    }

    @Test public void aLonePadIsPlayerOneAndItsCommandsAreWrittenOut() throws Exception {
        readingAPad("Controle do escritório");
        // The resting report is expected to reach diagnostics as the command the app writes out
        // for the pad.
        assertTrue(ControllerDiagnostics.text(app), ControllerDiagnostics.text(app).contains("Controle do escritório: comando botões 0x0 hat 15 eixos [128, 128, 128, 128, 0, 0]"));
        screen.tap("Avançado");
        assertTrue(screen.show(), screen.show().contains("Jogador: 1"));
    }

    @Test public void theSticksAreCalibratedFromTheirExtremes() throws Exception {
        readingAPad("Controle da varanda");
        screen.tap("Avançado");
        screen.tap("Calibrar eixos: solte no centro antes de iniciar");
        // Axis 0 reads 20, then 230, then 128, so the saved profile must hold 20 as minimum, 230
        // as maximum and 128 as centre for it.
        UsbPad.press(0, 8, 20, 230);
        UsbPad.press(0, 8, 230, 20);
        UsbPad.press(0, 8, 128, 128);
        // Always ten rounds of 100 ms with no early exit, about one second in all.
        for (int i = 0; i < 10; i++) { // the three reports reach the screen
            Thread.sleep(100);
            screen.settle();
        }
        screen.tap("Concluir calibracao de centro/extremos");
        screen.tap("Salvar ajustes deste escopo");
        UsbPadProfile saved = UsbPadProfile.load(app, identity);
        assertEquals(20, saved.minimum[0], 0);
        assertEquals(128, saved.center[0], 0);
        assertEquals(230, saved.maximum[0], 0);
    }
}
