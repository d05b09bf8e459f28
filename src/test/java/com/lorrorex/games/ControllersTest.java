/*
 * Robolectric tests for the input layer, working mostly through static calls. They check how
 * Controllers turns key and motion events into action numbers per console and game scope, and how
 * ControllerBindings turns raw USB reports into a button mask and analog axes. They also drive the
 * button checklist and the controls screen, check that the session watch leaves MainActivity
 * alone, and check that SharedObjects links and cleans shared files. Set-up registers one fake
 * gamepad with the InputManager shadow and clears the scope. The helpers keyFrom and motionFrom
 * build events tied to a device and are reused by ControlsJobsTest.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;

/** The controller layer: actions, USB bindings, the checklist, the controls screen, SessionWatch. */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    private Application app;
    private InputDevice pad;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        // Device id 7 with gamepad and joystick sources and a hat on both axes ranging from -1 to
        // 1. Later tests look this pad up by id and by name.
        pad = InputDeviceBuilder.newBuilder().setId(7).setName("Pad Teste").setVendorId(0x1234)
                .setProductId(0x0001).setDescriptor("pad-teste")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        // Resets the console and game scope, so a scope set in an earlier test does not carry
        // over.
        Controllers.scope(app, null, null);
    }

    /** A key event from a pad; Robolectric hands an event its device only when told. */
    static KeyEvent keyFrom(InputDevice device, int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Repeat count, meta state, scan code and flags are all zero; the device id and the
        // gamepad source mark it as coming from the pad.
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(device);
        return event;
    }

    /** A joystick motion from a pad, with the given axis values (axis, value, axis, value…). */
    static MotionEvent motionFrom(InputDevice device, float... axes) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Reads the varargs in pairs, so an odd count throws ArrayIndexOutOfBoundsException. For
        // example, (AXIS_HAT_X, 1f) sets the hat X value of the single pointer to 1.
        for (int i = 0; i < axes.length; i += 2) coords[0].setAxisValue((int) axes[i], axes[i + 1]);
        long now = SystemClock.uptimeMillis();
        // One pointer, no meta or button state, precision 1 on both axes, and the joystick source.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1,
                device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    private KeyEvent key(int action, int code) {
        return keyFrom(pad, action, code);
    }

    private MotionEvent hat(float x) {
        return motionFrom(pad, MotionEvent.AXIS_HAT_X, x);
    }

    @Test public void keysAndMotionResolveToActionsPerScope() {
        // Default table: BUTTON_A gives action 1, BUTTON_B gives 0, and L1 gives 11. A hat at +1
        // gives 0x10 and at -1 gives 0x20.
        assertEquals(1, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A), false));
        assertEquals(0, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B), false));
        assertEquals(11, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1), false));
        assertEquals(0x10, Controllers.axesAny(app, hat(1f)));
        assertEquals(0x20, Controllers.axesAny(app, hat(-1f)));
        // A manual layer saved for a console applies there and beats a device-wide one.
        Controllers.scope(app, "snes", null);
        int[] keys = Controllers.defaults();
        // Action 1 is moved to BUTTON_X and action 10 is left unbound (-1). Under the snes scope,
        // X therefore gives 1.
        keys[1] = KeyEvent.KEYCODE_BUTTON_X;
        keys[10] = -1;
        Controllers.saveManual(app, pad, keys);
        assertTrue(Controllers.hasManual(app, pad));
        assertEquals(1, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X), false));
        // The gb/tetris scope has no manual layer, so X goes back to its default action 10. The
        // game part wins in the scope key.
        Controllers.scope(app, "gb", "tetris");
        assertFalse(Controllers.hasManual(app, pad));
        assertEquals(10, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X), false));
        assertEquals(":game:tetris", Controllers.scopeKey(app));
        Controllers.scope(app, "snes", null);
        Controllers.clearManualScope(app, pad);
        assertFalse(Controllers.hasManual(app, pad));
        // retroKey gives -1 for a gamepad button and the character for a keyboard letter key.
        assertEquals(-1, Controllers.retroKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals('a', Controllers.retroKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test public void aUsbReportBecomesMaskAndAxesThroughTheBindings() throws Exception {
        String id = "20bc:5500:teste:if0";
        UsbPadProfile profile = UsbPadProfile.load(app, id);
        Map<String, Integer> base = ControllerBindings.usbBase(app, id);
        short[] axes = new short[6];
        // A report with the first button bit and axes {255, 128, 128, 128, 0, 0}. The expected
        // mask is that button's default action bit together with 0x40.
        int mask = ControllerBindings.mask(base, ControllerBindings.usb(id, TomateReport.BITS[0], 0,
                new int[]{255, 128, 128, 128, 0, 0}, profile), axes);
        assertEquals(1 << TomateReport.DEFAULT_ACTIONS[0] | 0x40, mask);
        // 255 maps to full scale, 32767, and 128 maps to the centre, 0.
        ControllerBindings.usbAnalog(base, new int[]{255, 128, 128, 128, 0, 0}, profile, axes);
        assertEquals(32767, axes[0]);
        assertEquals(0, axes[1]);
        // A manual correction overrides the saved profile, and saving the profile again drops it.
        ControllerBindings.bind(app, "usb:" + id, "b:0", 9);
        assertTrue(ControllerBindings.manual(app, "usb:" + id));
        base = ControllerBindings.usbBase(app, id);
        assertEquals(0x200, ControllerBindings.mask(base, ControllerBindings.usb(id, TomateReport.BITS[0], 15, new int[6], profile), axes));
        // Saving the profile again removes the manual correction.
        ControllerBindings.legacyUsbSaved(app, id, profile, profile);
        assertFalse(ControllerBindings.manual(app, "usb:" + id));
    }

    private void press(UsbActivity screen, int... codes) {
        // Sends every down before any up, so several codes overlap as a chord. Idling the main
        // looper then runs what the screen posted.
        for (int code : codes) screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
        for (int code : codes) screen.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the message of the most recent dialog; it throws NullPointerException if no dialog
        // is open.
        return String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    @Test public void theChecklistCapturesLoneKeysRefusesChordsAndSavesCorrections() {
        ControlsActivity screen = Robolectric.buildActivity(ControlsActivity.class).create().start().get();
        ControllerChecklist checklist = ControllerChecklist.open(screen, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.checklist == checklist);
        // Each lone press answers the current prompt, and the next dialog names the following
        // button.
        press(screen, KeyEvent.KEYCODE_BUTTON_A); // B (×) is BUTTON_A by default: checked
        String message = message();
        assertTrue(message, message.contains("Confere.") && message.contains("X (△)"));
        press(screen, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y); // a chord is ignored
        press(screen, KeyEvent.KEYCODE_BUTTON_X); // X (△) asked, BUTTON_X given: a correction
        assertTrue(Controllers.hasManual(app, pad));
        // Action 9 now comes from BUTTON_X, the key pressed when X (△) was asked.
        assertEquals(9, Controllers.actionAny(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X), false));
        message = message();
        assertTrue(message, message.contains("Corrigido e salvo"));
        // The remote (no gamepad source) still reaches the screen.
        assertFalse(checklist.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }

    @Test public void theChecklistMarksTheControllerCompleteAtTheEnd() {
        ControlsActivity screen = Robolectric.buildActivity(ControlsActivity.class).create().start().get();
        ControllerChecklist.open(screen, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Sixteen actions, in the order the checklist asks for them. Pressing each action's
        // default key answers every step, so the checklist clears itself and stores completion
        // under the pad's binding id.
        int[] order = {1, 9, 0, 10, 11, 13, 12, 14, 18, 19, 2, 3, 6, 7, 5, 4};
        int[] defaults = Controllers.defaults();
        for (int action : order) press(screen, defaults[action]);
        assertNull(screen.checklist);
        assertTrue(Store.prefs(app).getBoolean("controller-checklist-complete:" + ControllerBindings.id(pad), false));
    }

    @Test public void theControlsScreenReachesEveryPart() {
        Screen screen = new Screen(app);
        ControlsActivity controls = Robolectric.buildActivity(ControlsActivity.class,
                new Intent(app, ControlsActivity.class).putExtra("map_system", "snes").putExtra("map_game", "mario"))
                .create().start().get();
        // With both map extras present, the scope key names the game.
        assertEquals(":game:mario", Controllers.scopeKey(app));
        // Each menu entry must open a dialog with the matching title. The USB transport entry is
        // titled "Procurar controle USB".
        String[] entries = {"Controles e jogadores", "Meu controle não funcionou", "Transporte USB", "Reconectar receptor USB"};
        String[] titles = {"Controles e jogadores", "Meu controle não funcionou", "Procurar controle USB", "Autorizar receptor USB"};
        for (int i = 0; i < entries.length; i++) {
            tap(controls, entries[i]);
            assertEquals(titles[i], String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        tap(controls, "Receptor USB");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UsbPadSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The USB receiver entry starts UsbPadSettingsActivity and passes map_game on.
        assertEquals("mario", started.getStringExtra("map_game"));
        tap(controls, "Testar botões");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controls.checklist);
        // Per Android controller: its menu, and button editing into the manual layer.
        tap(controls, "Configurar Pad Teste");
        assertEquals("Pad Teste", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // configure_android_id 7 opens the pad's menu straight away, and the checklist extra
        // starts the checklist as soon as the screen is created.
        ControlsActivity direct = Robolectric.buildActivity(ControlsActivity.class,
                new Intent(app, ControlsActivity.class).putExtra("configure_android_id", 7)).create().start().get();
        assertEquals("Pad Teste", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        ControlsActivity checking = Robolectric.buildActivity(ControlsActivity.class,
                new Intent(app, ControlsActivity.class).putExtra("checklist", true)).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(checking.checklist);
        assertNotNull(direct);
    }

    private static void tap(ControlsActivity screen, String text) {
        android.view.View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.View find(android.view.View view, String text) {
        // Only a Button whose text is exactly equal matches, so plain TextViews with the same
        // words are skipped.
        if (view instanceof android.widget.Button && text.equals(((android.widget.Button) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void sessionWatchSendsASignedInScreenBackButLeavesMainActivity() {
        Screen screen = new Screen(app);
        // Launched without signing in. After the pad notice and the intro are dismissed,
        // MainActivity must be in front showing ENTRAR.
        screen.launch(new Intent(app, FrontendActivity.class));
        // Coming to the foreground plays the intro, and the connected pad gets its notice.
        screen.tap("Agora não");
        screen.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(screen.show(), screen.front() instanceof MainActivity);
        assertTrue(screen.show().contains("ENTRAR"));
        // Three more seconds must not move the screen away from MainActivity.
        screen.advance(3000);
        assertTrue(screen.front() instanceof MainActivity);
    }

    @Test public void sharedObjectsLinkVerifiedObjectsAndCleanOnlyUnusedOnes() throws Exception {
        byte[] bios = "bios compartilhada".getBytes(StandardCharsets.UTF_8);
        File staged = Store.file(app, "pending/jogo-1/bios.bin");
        staged.getParentFile().mkdirs();
        Store.atomic(staged, bios);
        // The descriptor gives path, size, sha256 and role. A file is found only when all of these
        // match.
        JSONObject file = new JSONObject().put("path", "bios.bin").put("size", bios.length)
                .put("sha256", Store.sha(bios)).put("role", "bios");
        SharedObjects.retain(app, file, staged);
        assertTrue(SharedObjects.available(app, file));
        File out = Store.file(app, "pending/jogo-2/bios.bin");
        out.getParentFile().mkdirs();
        assertTrue(SharedObjects.linkIfPresent(app, file, out));
        assertEquals(Store.sha(bios), Store.sha(out));
        // The same descriptor with a different sha256 must not be linked.
        JSONObject wrong = new JSONObject(file.toString()).put("sha256", Store.sha("outra".getBytes(StandardCharsets.UTF_8)));
        assertFalse(SharedObjects.linkIfPresent(app, wrong, Store.file(app, "pending/jogo-3/bios.bin")));
        // Referenced by an incomplete download's intent.json: kept. Referenced by nothing: removed.
        Store.atomic(Store.file(app, "pending/jogo-2/intent.json"),
                new JSONObject().put("files", new JSONArray().put(file)).toString().getBytes(StandardCharsets.UTF_8));
        SharedObjects.cleanUnused(app);
        assertTrue(SharedObjects.available(app, file));
        Store.file(app, "pending/jogo-2/intent.json").delete();
        SharedObjects.cleanUnused(app);
        assertFalse(SharedObjects.available(app, file));
    }
}
