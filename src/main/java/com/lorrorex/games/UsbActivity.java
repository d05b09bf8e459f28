/*
 * Base activity that turns controller input into key navigation for whichever window holds focus,
 * the activity's own or a tracked dialog's. Android key and motion events pass through the
 * checklist, diagnostics and menu translation in the dispatch overrides. Pad reports arrive
 * through state, which remaps USB devices, offers the result to the usbInspect and usbGameplay
 * hooks, and otherwise diffs a per-device navigation mask into virtual key presses. key counts
 * holders and schedules repeats, dispatch delivers the events and moves focus, and
 * clearUsbNavigation releases everything. onResume and onPause start and stop the watchers, and
 * usbFocus tracks the target window.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbActivity extends Activity implements UsbPadHost.Sink {
    /**
     * Ports are rescanned when a device is added or changed. On a change or a removal any held
     * navigation keys are released, so a reconfigured or vanished device cannot leave a direction
     * stuck down. The listener is registered only between onResume and onPause, with callbacks
     * posted on usbUi.
     */
    private final InputManager.InputDeviceListener navigationDevices =
            new InputManager.InputDeviceListener() {
                public void onInputDeviceAdded(int id) { PlayerPorts.scan(UsbActivity.this); }
                public void onInputDeviceChanged(int id) {
                    PlayerPorts.scan(UsbActivity.this);
                    clearUsbNavigation();
                }
                public void onInputDeviceRemoved(int id) {
                    PlayerPorts.removeAndroid(id);
                    clearUsbNavigation();
                }
            };
    /**
     * Bound to the looper of the thread that constructs the activity. Device callbacks and repeat
     * runnables both run there, so the maps below are always touched from that thread.
     */
    private final android.os.Handler usbUi = new android.os.Handler();
    /**
     * Last navigation mask seen per device id, so that only changed bits produce key calls.
     */
    private final Map<String, Integer> navMasks = new HashMap<>();
    /**
     * Number of devices currently holding each key code. A key goes down with its first holder and
     * up when its last holder releases it.
     */
    private final Map<Integer, Integer> keyCounts = new HashMap<>();
    /**
     * Down time of each held key, reused as the downTime of its repeat and up events.
     */
    private final Map<Integer, Long> downTimes = new HashMap<>();
    /**
     * Pending repeat runnable per held direction key, kept so that a release can cancel it.
     */
    private final Map<Integer, Runnable> repeats = new HashMap<>();
    /**
     * True between onResume and onPause; navigation and pad focus are forwarded only while it is
     * set.
     */
    private boolean usbResumed;
    /**
     * Target of translated navigation. It is null when no tracked window has focus, and after
     * onPause.
     */
    private Window usbWindow;
    protected UsbPadHost usbPads;
    private SessionWatch sessionWatch;
    private TwinUsbSession twin;
    /**
     * When non-null it gets the first look at every key, motion and USB state, and swallows
     * whatever it claims.
     */
    ControllerChecklist checklist;

    /**
     * Order matters: checklist, diagnostics, then translation. PlayerActivity receives raw events.
     * Shortcuts are tried only on untranslated events, and a translated event is always reported
     * as handled, so the original goes no further.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (checklist != null && checklist.key(event)) return true;
        ControllerDiagnostics.observe(event);
        KeyEvent navigation = this instanceof PlayerActivity ? event : MenuPadKeys.translate(this, event);
        if (navigation == event && JoystickShortcuts.consume(event)) return true;
        boolean result = super.dispatchKeyEvent(navigation);
        return navigation != event || result;
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (checklist != null && checklist.motion(event)) return true;
        ControllerDiagnostics.observe(event);
        // Manette déclarée comme joystick : la convertir en état canonique
        // pour la navigation hors du jeu.
        if (!(this instanceof PlayerActivity) && event.getAction() == MotionEvent.ACTION_MOVE
                && ControllerProfiles.pad(event.getDevice())
                && event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            // Only the direction bits 0xF0 are kept; buttons still come through key events. The
            // android: id makes state skip USB remapping but still run the navigation diff. The
            // player port comes from the profile, defaulting to 1.
            int mask = Controllers.axesAny(this, event) & 0xF0;
            state("android:" + event.getDeviceId(),
                    Controllers.profile(this, event.getDevice()).optInt("player", 1),
                    mask, ControllerProfiles.analog(this, event), 0, 0x0F,
                    new int[]{128,128,128,128,0,0});
            // The event is consumed even when the mask is zero, so that state also sees a
            // direction being released.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    protected final void checkSessionNow() {
        sessionWatch.check();
    }

    /** Revient à l'écran principal lorsque la session n'est plus disponible. */
    protected void sessionUnavailable() {
        // Repeated notifications while finishing must not start MainActivity a second time.
        if (isFinishing()) return;
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back cannot return to a
        // screen that has no session.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    protected void sessionReady() {}

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sessionWatch = new SessionWatch(this);
        if (!(this instanceof PlayerActivity))
            DialogFocusOutline.install(getWindow());
        // The pads and the twin session must exist before onResume starts them.
        usbPads = new UsbPadHost(this, this);
        // twin may be null; usbFocus calls focusAll only when it is not.
        twin = TwinUsbSession.get(this);
    }

    @Override protected void onResume() {
        super.onResume();
        ControllerDiagnostics.resumed(this);
        sessionWatch.start();
        PlayerPorts.scan(this);
        // Set before the pads start, so that their first reports can already produce navigation.
        usbResumed = true;
        getSystemService(InputManager.class)
                .registerInputDeviceListener(navigationDevices, usbUi);
        TwinUsbSession.attachAll(this);
        usbPads.start();
        // Focus may have arrived before resume, when usbResumed was false and pad focus was
        // skipped, so focus is applied again here.
        if (hasWindowFocus()) usbFocus(getWindow(), true);
    }
    @Override protected void onPause() {
        ControllerDiagnostics.paused(this);
        sessionWatch.stop();
        // Cleared first, so reports arriving during teardown no longer produce navigation.
        usbResumed = false;
        getSystemService(InputManager.class)
                .unregisterInputDeviceListener(navigationDevices);
        // Runs while usbWindow is still set, so the window receives canceled up events before it
        // is dropped below.
        clearUsbNavigation();
        TwinUsbSession.detachAll(this);
        usbPads.stop();
        usbWindow = null;
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        usbFocus(getWindow(), focus);
    }

    /**
     * Gaining focus always takes over and first releases keys held for the previous window. A loss
     * counts only when it comes from the current window, so a dialog losing focus after another
     * window gained it leaves the new target in place.
     */
    void usbFocus(Window source, boolean focus) {
        // La navigation USB suit la fenêtre (activité ou dialogue) qui
        // détient le focus.
        if (usbPads == null) return;
        if (focus) {
            clearUsbNavigation();
            usbWindow = source;
            if (twin != null) TwinUsbSession.focusAll(this, true);
            // Pads get focus only while resumed; otherwise onResume repeats this call.
            if (usbResumed) usbPads.focus(true);
        } else if (usbWindow == source) {
            clearUsbNavigation();
            usbWindow = null;
            if (twin != null) TwinUsbSession.focusAll(this, false);
            usbPads.focus(false);
        }
    }

    /** Vrai si la fenêtre USB active est celle de l'activité et qu'elle a le focus. */
    protected boolean usbMainWindow() {
        return usbWindow == getWindow() && hasWindowFocus();
    }

    /** Sink appelé par le host USB à chaque changement d'état de la manette. */
    @Override public final void state(String id, int port, int bitmask, short[] axes,
                                      int axesA, int axesB, int[] hat) {
        if (checklist != null
                && checklist.usb(id, axesA, axesB, hat)) return;
        // USB ids take their port from PlayerPorts and have their raw report remapped through the
        // saved profile and bindings into a fresh six-axis array and a new bitmask. android: ids
        // already carry a canonical mask and axes, which are used as given.
        if (!id.startsWith("android:"))
            port = PlayerPorts.usb(this, id, port).port;
        short[] effectiveAxes = axes;
        if (!id.startsWith("android:")) {
            UsbPadProfile prof = UsbPadProfile.load(this, id);
            Map<String, Integer> b = ControllerBindings.usbBase(this, id);
            effectiveAxes = new short[6];
            bitmask = ControllerBindings.mask(b,
                    ControllerBindings.usb(id, axesA, axesB, hat, prof),
                    effectiveAxes);
            ControllerBindings.usbAnalog(b, hat, prof, effectiveAxes);
            // Stick analogique utilisé aussi comme croix directionnelle.
            if (prof.stickDpad) {
                // A deflection past 16384 sets the same direction bits that navigation uses: 0x10
                // right, 0x20 left, 0x40 up (negative axis 1) and 0x80 down. For example, axes[0]
                // = 20000 adds 0x10.
                if (effectiveAxes[0] > 16384) bitmask |= 0x10;
                if (effectiveAxes[0] < -16384) bitmask |= 0x20;
                if (effectiveAxes[1] < -16384) bitmask |= 0x40;
                if (effectiveAxes[1] > 16384) bitmask |= 0x80;
            }
        }
        // The hooks are consulted in order. Gameplay is offered only what inspection did not
        // consume, and navigation runs only when both decline while the activity is resumed and
        // has a target window.
        boolean handledInspection = usbInspect(id, port, bitmask,
                effectiveAxes, axesA, axesB, hat);
        boolean handledLiveGameplay = !handledInspection
                && usbGameplay(id, port, bitmask, effectiveAxes);
        // Sinon, traduire l'état en navigation par touches dans la fenêtre active.
        if (!handledInspection && !handledLiveGameplay
                && usbResumed && usbWindow != null) {
            // The direction bits are taken from the mask and the stick thresholds are applied
            // again, which also covers android: ids whose axes were not processed above. Bit 0x02
            // maps to centre, and either bit of 0x101 maps to back.
            int navMask = bitmask & 0xF0;
            if (effectiveAxes[0] > 16384) navMask |= 0x10;
            if (effectiveAxes[0] < -16384) navMask |= 0x20;
            if (effectiveAxes[1] < -16384) navMask |= 0x40;
            if (effectiveAxes[1] > 16384) navMask |= 0x80;
            if ((bitmask & 0x02) != 0) navMask |= 0x01; // -> centre
            if ((bitmask & 0x101) != 0) navMask |= 0x02; // -> retour
            // Only bits that differ from the device's previous mask produce key calls. For
            // example, old 0x10 and new 0x50 send only UP down.
            int old = navMasks.containsKey(id) ? navMasks.get(id) : 0;
            navMasks.put(id, navMask);
            int[] navBits = {0x10, 0x20, 0x40, 0x80, 0x01, 0x02};
            final int[] navKeys = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK};
            for (int j = 0; j < 6; j++)
                if ((old & navBits[j]) != (navMask & navBits[j]))
                    key(navKeys[j], (navMask & navBits[j]) != 0);
        }
    }

    /** Permet à un écran d'examiner l'état brut ; vrai s'il l'a consommé. */
    protected boolean usbInspect(String key, int port, int bitmask,
                                 short[] axes, int axesA, int axesB, int[] hat) {
        return false;
    }

    protected void usbReportReceived(String key) {}

    /** Permet à un écran de consommer l'état de jeu ; vrai s'il l'a traité. */
    protected boolean usbGameplay(String key, int port, int bitmask,
                                  short[] axes) {
        return false;
    }

    protected void usbIdentified(String key) {}

    /** Traduit les changements de bitmask USB en touches clavier virtuelles. */
    private void key(int keyCode, boolean down) {
        // Counting holders lets two devices press the same key. With two pads holding RIGHT the
        // count is 2, and only the second release sends the up event. The clamp at zero keeps a
        // stray release from going negative.
        int count = keyCounts.containsKey(keyCode) ? keyCounts.get(keyCode) : 0;
        int nextCount = Math.max(0, count + (down ? 1 : -1));
        keyCounts.put(keyCode, nextCount);
        if (down && count == 0) {
            long time = SystemClock.uptimeMillis();
            downTimes.put(keyCode, time);
            dispatch(keyCode, true, 0);
            // Only the contiguous codes DPAD_UP through DPAD_RIGHT repeat. The first repeat comes
            // after 450 ms and the rest every 100 ms with a rising repeat count, stopping once the
            // key is released or no window is tracked.
            if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                Runnable repeat = new Runnable() {
                    int n = 1;
                    @Override public void run() {
                        if (keyCounts.getOrDefault(keyCode, 0) > 0 && usbWindow != null) {
                            dispatch(keyCode, true, n++);
                            usbUi.postDelayed(this, 100);
                        }
                    }
                };
                repeats.put(keyCode, repeat);
                usbUi.postDelayed(repeat, 450);
            }
        } else if (!down && count > 0 && nextCount == 0) {
            dispatch(keyCode, false, 0);
            Runnable repeat = repeats.remove(keyCode);
            if (repeat != null) usbUi.removeCallbacks(repeat);
            downTimes.remove(keyCode);
        }
    }

    /** Envoie une touche virtuelle à la fenêtre USB active et déplace le
     *  focus si elle ne la consomme pas. */
    private void dispatch(int keyCode, boolean down, int repeat) {
        Window w = usbWindow;
        if (w == null) return;
        View root = w.getDecorView();
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // Sans focus, le donner au premier élément visible et actif ; une
        // direction s'arrête là, le centre est ensuite transmis.
        if (down && (direction != 0 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            // With nothing focused, the first shown and enabled candidate that accepts focus takes
            // it. A direction press ends there, only placing focus, while centre goes on to be
            // delivered. An existing focus in touch mode is requested again from touch, so that
            // key navigation can see it.
            View movingFocus = root.findFocus();
            if (movingFocus == null) {
                ArrayList<View> focusables = new ArrayList<>();
                root.addFocusables(focusables,
                        direction != 0 ? direction : View.FOCUS_DOWN, 0);
                for (View candidate : focusables) {
                    if (candidate == root || !candidate.isShown()
                            || !candidate.isEnabled()
                            || !candidate.requestFocusFromTouch()) continue;
                    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) return;
                    break;
                }
            } else if (movingFocus.isInTouchMode()) {
                movingFocus.requestFocusFromTouch();
            }
        }
        long time = SystemClock.uptimeMillis();
        // downTime comes from downTimes, so repeats and the up event share the press's down time,
        // with the current time as a fallback.
        KeyEvent event = new KeyEvent(downTimes.getOrDefault(keyCode, time), time,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, repeat,
                0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_DPAD);
        // The event goes through the window's callback, the activity or the dialog, so it passes
        // through their dispatchKeyEvent. An unconsumed direction press then moves focus by hand
        // with focusSearch.
        if (!w.getCallback().dispatchKeyEvent(event) && down && direction != 0) {
            View current = root.findFocus();
            View next = current == null ? null : current.focusSearch(direction);
            if (next != null && next != current) {
                next.requestFocusFromTouch();
            }
        }
    }

    /** Relâche tout appui encore actif et annule les répétitions. */
    private void clearUsbNavigation() {
        Window w = usbWindow;
        List<Integer> pressed = new ArrayList<>();
        // Held keys are gathered before the maps are cleared, so that each one can be sent a
        // release. The maps are cleared even when no window is set, so counts never carry over
        // into the next window.
        for (int keyCode : keyCounts.keySet())
            if (keyCounts.get(keyCode) > 0) pressed.add(keyCode);
        for (Runnable repeat : repeats.values()) usbUi.removeCallbacks(repeat);
        repeats.clear();
        keyCounts.clear();
        downTimes.clear();
        navMasks.clear();
        if (w == null) return;
        for (int keyCode : pressed) {
            long time = SystemClock.uptimeMillis();
            // FLAG_CANCELED marks each release as an aborted press rather than a completed one.
            w.getCallback().dispatchKeyEvent(new KeyEvent(time, time,
                    KeyEvent.ACTION_UP, keyCode, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_CANCELED,
                    InputDevice.SOURCE_DPAD));
        }
    }

    @Override public void status(String message) {
        // Host messages appear as long toasts, except while the activity is finishing.
        if (!isFinishing()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
