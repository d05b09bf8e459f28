package com.lorrorex.games;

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

/** A generic HID pad read directly over USB, driving the login form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPad.Connection.class, UsbPad.Request.class})
public class UsbPadTest {
    @After public void end() throws Exception {
        UsbLiveTest.endProcess();
    }

    @Test public void aDirectUsbPadIsReadAndNavigates() throws Exception {
        UsbLiveTest.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        // The app keeps its USB sessions for the life of the process, so this model is its own.
        UsbDevice pad = UsbPad.device("Controle HID");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(pad, true);
        Store.prefs(app).edit().putString(UsbTransportChoice.key(pad), "direct").commit();
        Screen screen = new Screen(app);
        screen.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName()));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        try {
            screen.waitFor(() -> {
                if (screen.show().contains("USB conectado · Testar botões")) screen.tap("Agora não");
                return ControllerDiagnostics.text(app).contains("Controle HID: USB HID · perfil generico editavel");
            });
        } catch (AssertionError e) {
            throw new AssertionError(ControllerDiagnostics.text(app), e);
        }
        // Its first report makes the pad recognised, and it gets its notice once.
        screen.waitFor(() -> { UsbPad.press(0, 8); return screen.show().contains("USB conectado · Testar botões"); });
        screen.tap("Agora não");
        assertTrue(screen.show(), screen.show().contains("> [Usuário"));
        UsbPad.press(0, 4); // hat down
        UsbPad.press(0, 8);
        screen.waitFor(() -> screen.show().contains("> [Senha"));
    }
}
