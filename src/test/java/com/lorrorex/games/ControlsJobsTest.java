/*
 * Robolectric tests that drive ControlsActivity through the Screen helper for one fake Android pad
 * and read the results back from preferences and static Controllers lookups. They cover the pad's
 * button edits and scope restore, the Android default, axis capture, player ports, the profile
 * chooser, and the menu key translation. Further tests cover the connection notice, touch controls
 * per console and the USB transport per model. Set-up registers pad id 9, which has X/Y stick axes
 * and only A and B keys, and builds a Screen with ControlsActivity held. controls() opens the
 * screen in the gb scope and then that pad's menu.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;
import com.lorrorex.stubs.UsbPad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/** The controls screen's jobs per Android pad, the connection notice, players and touch controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlsJobsTest {
    private Application app;
    private InputDevice pad;
    private Screen screen;

    @Before public void device() throws Exception {
        // Called before the application and device are set up.
        UsbLiveTest.newProcess();
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        pad = InputDeviceBuilder.newBuilder().setId(9).setName("Pad Sala").setVendorId(0x2222)
                .setProductId(0x0002).setDescriptor("pad-sala")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        // The pad reports only A and B, so the screen sees a partial key set.
        shadowOf(app.getSystemService(InputManager.class)).addInputDeviceKeys(9,
                new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        screen = new Screen(app);
        screen.hold(ControlsActivity.class);
    }

    private KeyEvent key(int action, int code) {
        return ControllersTest.keyFrom(pad, action, code);
    }

    private void controls() {
        // With map_system set to gb, saved buttons and axes land in the ":system:gb" scope, which
        // the tests check by key.
        screen.create(new Intent(app, ControlsActivity.class).putExtra("map_system", "gb"));
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro
        screen.tap("Configurar Pad Sala");
    }

    @Test public void theConnectionNoticeOffersTheChecklist() throws Exception {
        screen.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName()));
        screen.waitForText("USB conectado · Testar botões");
        screen.tap("Testar botões");
        assertTrue(screen.show(), screen.front() instanceof ControlsActivity);
        screen.waitForText("Pressione e solte: B (×)");
    }

    @Test public void buttonsAreEditedSavedAndRestoredPerScope() {
        controls();
        screen.tap("Editar botões");
        // The A (○) row starts on BUTTON_B, the key that ControllersTest resolves to action 0.
        // Pressing X in the dialog rebinds it, so X resolves to 0 after saving.
        screen.tap("A (○) → " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_B));
        // Down and up are sent to the dialog, not to the activity, because the capture listens
        // there.
        screen.dialog().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        screen.dialog().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        screen.settle();
        assertTrue(screen.show(), screen.show().contains("A (○) → " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_X)));
        screen.tap("Salvar");
        assertTrue(screen.show(), screen.show().contains("Botões salvos para console gb."));
        assertTrue(Controllers.hasManual(app, pad));
        assertEquals(":system:gb", Controllers.scopeKey(app));
        assertEquals(0, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X), false));
        screen.tap("Configurar Pad Sala");
        // Restoring the scope removes the manual layer, and the pad's summary no longer mentions
        // manual changes.
        screen.tap("Restaurar padrão deste escopo");
        screen.tap("Restaurar");
        assertFalse(Controllers.hasManual(app, pad));
        assertFalse(screen.show(), screen.show().contains("ajustes manuais"));
    }

    @Test public void theAndroidDefaultAndTheAxesAreChosenPerPad() {
        controls();
        screen.tap("Usar padrão Android");
        screen.tap("Confirmar");
        assertTrue(screen.show(), screen.show().contains("Padrão Android selecionado."));
        // The Android default is stored as "@android" under the pad's controller-choice key.
        assertEquals("@android", Store.prefs(app).getString("controller-choice:" + Controllers.key(pad), ""));
        screen.tap("Configurar Pad Sala");
        screen.tap("Eixos analógicos");
        assertTrue(screen.show(), screen.show().contains("Configurar eixos"));
        screen.tap("Salvar");
        assertTrue(Store.prefs(app).contains("controller-axes:" + Controllers.key(pad) + ":system:gb"));
    }

    @Test public void playersArePlacedAndSwapped() {
        screen.create(new Intent(app, ControlsActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        screen.tap("Controles e jogadores");
        String list = screen.show();
        assertTrue(list, list.contains("Pad Sala · Android"));
        // A player row's text spans two lines, so the tap label joins the Pad Sala line and the
        // line below it with a newline.
        screen.tap(list.lines().filter(line -> line.contains("Pad Sala · Android")).findFirst().get().trim()
                + "\n" + list.lines().dropWhile(line -> !line.contains("Pad Sala · Android")).skip(1).findFirst().get().trim());
        screen.tap("Jogador 2");
        // Choosing "Jogador 2" stores port 2 under the pad's android player-port key.
        assertEquals(2, Store.prefs(app).getInt("player-port-v1:android:" + Controllers.key(pad), 0));
    }

    @Test public void aPadConfirmsAndGoesBackInMenus() {
        ControlsActivity controls = (ControlsActivity) screen.create(new Intent(app, ControlsActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        // Menu translation: B becomes BACK, A becomes DPAD_CENTER, and a d-pad key keeps its code.
        assertEquals(KeyEvent.KEYCODE_BACK, MenuPadKeys.translate(controls, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, MenuPadKeys.translate(controls, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, MenuPadKeys.translate(controls, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)).getKeyCode());
    }

    @Test public void touchControlsAreSavedPerConsole() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The sink ignores input, since only the settings dialog and its saved keys are checked.
        TouchPad touch = new TouchPad(host, new TouchPad.Sink() {
            @Override public void input(int mask, short[] analog) {}
            @Override public void menu() {}
        });
        host.setContentView(touch);
        // Laid out at 1280×720 so the pad has a size when its settings open.
        touch.layout(0, 0, 1280, 720);
        touch.system("snes");
        touch.settings(host);
        screen.settle();
        assertTrue(screen.show(), screen.show().contains("Controles · snes"));
        screen.tap("Salvar");
        // Saving writes at least one key that starts with touch-ps:snes: and ends with scale.
        assertTrue(Store.prefs(app).getAll().keySet().stream().anyMatch(k -> k.startsWith("touch-ps:snes:") && k.endsWith("scale")));
    }

    @Test public void theTransportIsChosenPerModel() throws Exception {
        UsbDevice device = UsbPad.device("Gamepad USB");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        screen.create(new Intent(app, ControlsActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        String[] options = {"USB direto (solicitar permissão)", "Padrão Android", "Automático"};
        String[] stored = {"direct", "android", "auto"};
        // Each option is picked through the model's entry, and the mode stored for the device must
        // be direct, android and auto in turn.
        for (int i = 0; i < options.length; i++) {
            screen.tap("Transporte USB");
            screen.tap("Gamepad USB\nPossível controle · aguardando comandos");
            screen.tap(options[i]);
            assertEquals(stored[i], UsbTransportChoice.mode(app, device));
        }
    }

    @Test public void theProfileChooserOffersTheAndroidDefault() {
        controls();
        screen.tap("Escolher perfil");
        // No catalogue profile names this pad: the chooser says so and offers the rest.
        assertTrue(screen.show().contains("Controle novo: configure os botões"));
        screen.tap("Usar padrão Android");
        // Confirmar is tapped only if a confirmation dialog appeared.
        if (screen.dialog() != null && screen.show().contains("Confirmar")) screen.tap("Confirmar");
        assertEquals("@android", Store.prefs(app).getString("controller-choice:" + Controllers.key(pad), ""));
    }

    @Test public void theShippedProfileIsChosenForAGenericPadAndGivesItsHotkeys() {
        // Id 11 has no motion ranges and reports A, B, Select and Start. The chooser matches it to
        // the shipped generic profile.
        InputDevice generic = InputDeviceBuilder.newBuilder().setId(11).setName("USB Gamepad").setVendorId(0x3333)
                .setProductId(0x0003).setDescriptor("usb-gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(generic);
        shadowOf(app.getSystemService(InputManager.class)).addInputDeviceKeys(11, new int[]{KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START});
        screen.create(new Intent(app, ControlsActivity.class));
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        screen.tap("Configurar USB Gamepad");
        screen.tap("Escolher perfil");
        screen.tap("USB Gamepad · parcial\nLorroRex · gamepad genérico com as teclas padrão do Android");
        assertTrue(screen.show(), screen.show().contains("Aplicar perfil original"));
        screen.tap("Selecionar");
        assertTrue(screen.show(), screen.show().contains("Configuração automática aplicada · USB Gamepad"));
        // Start is the menu only while the profile's modifier (Select) is held.
        KeyEvent start = ControllersTest.keyFrom(generic, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
        // With Select and Start both held, Start gives hotkey 8; with Start alone it gives -1.
        assertEquals(8, ControllerProfiles.hotkey(app, start, java.util.Set.of(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START)));
        assertEquals(-1, ControllerProfiles.hotkey(app, start, java.util.Set.of(KeyEvent.KEYCODE_BUTTON_START)));
    }

    private MotionEvent stick(float x, float y) {
        return ControllersTest.motionFrom(pad, MotionEvent.AXIS_X, x, MotionEvent.AXIS_Y, y);
    }

    @Test public void anAxisIsCapturedByMovingIt() {
        controls();
        screen.tap("Eixos analógicos");
        // The capture entry's label continues after "Capturar movimento: ", so it is located by
        // that prefix.
        String capture = screen.show().lines().map(String::trim).filter(line -> line.startsWith("Capturar movimento: "))
                .findFirst().get();
        screen.tap(capture);
        android.app.Dialog dialog = screen.dialog();
        assertTrue(screen.show(), screen.show().contains("Capturar eixo"));
        // At rest, then the stick pushed down (Y) twice, then released: Y is taken.
        for (MotionEvent event : new MotionEvent[]{stick(0, 0), stick(0, 1), stick(0, 1), stick(0, 0)})
            dialog.onGenericMotionEvent(event);
        screen.settle();
        assertFalse(dialog.isShowing());
        screen.tap("Salvar");
        String saved = Store.prefs(app).getString("controller-axes:" + Controllers.key(pad) + ":system:gb", "");
        // The saved JSON's axes list must start with AXIS_Y, the axis that was moved.
        assertTrue(saved, saved.startsWith("{\"axes\":[" + MotionEvent.AXIS_Y));
    }
}
