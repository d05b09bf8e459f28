/*
 * Records what the app saw from controllers (Android key and motion events, USB reports, commands,
 * descriptor reads and failures) and shows it in the "Meu controle não funcionou" dialog, where a
 * HID evidence collection can also be asked for. Calls come from the UI thread and from USB reader
 * threads, so every member is synchronized on the class.
 */
package com.lorrorex.games;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps a bounded list of recent text lines, plus maps of Android devices (keyed by runtime device
 * id) and of USB pads (keyed by identity). Android key and motion events reach these maps through
 * one synchronized helper, while USB callbacks add lines, report counts or raw snapshots. An
 * Android device is matched to a USB device by vendor and product ids, or by ControllerRecovery's
 * name comparison. That match drives both androidEventsSince and the failure path, which asks
 * ControllerRecovery whether to hand the controller's input to Android on the screen in front.
 * resumed and paused keep that screen as a weak reference, and text builds the dialog body from
 * the maps, the lines and HidEvidence's report.
 */
final class ControllerDiagnostics {
    /**
     * Cap for the line list: line drops the oldest entry before adding once 60 are held, so it
     * never grows past 60.
     */
    private static final int LINES = 60;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /** Android device id to the uptime of its latest event, and its identity. */
    private static final Map<Integer, Long> lastEvent = new HashMap<>();
    /**
     * Vendor id at index 0 and product id at index 1, as read back by sameDevice.
     */
    private static final Map<Integer, int[]> identities = new HashMap<>();
    private static final Map<Integer, String> names = new HashMap<>();
    /**
     * Number of reports per USB identity, shown by usbLabel.
     */
    private static final Map<String, Integer> reports = new HashMap<>();
    /**
     * Only the latest raw snapshot per pad is kept, so text shows one line per pad however many
     * reports arrived.
     */
    private static final Map<String, String> usbData = new HashMap<>();
    /**
     * Compared by reference only, so a new event object with equal content is still recorded.
     */
    private static InputEvent previous;
    /**
     * Weak so that a closed screen is not kept alive by this static field.
     */
    private static WeakReference<UsbActivity> front = new WeakReference<>(null);

    private static synchronized void line(String text) {
        if (lines.size() >= LINES) lines.removeFirst();
        lines.addLast(text);
    }

    private static synchronized void android(InputEvent event, String what) {
        // Many screens pass the same event on, which would count it twice.
        if (event == previous) return;
        previous = event;
        // previous is set before this check, so an event with no device is also treated as already
        // seen.
        InputDevice d = event.getDevice();
        if (d == null) return;
        // getEventTime uses the uptime base, which lets text and androidEventsSince compare it
        // with SystemClock.uptimeMillis.
        lastEvent.put(d.getId(), event.getEventTime());
        identities.put(d.getId(), new int[]{d.getVendorId(), d.getProductId()});
        names.put(d.getId(), d.getName());
        line("Android " + d.getName() + ": " + what);
    }

    static void observe(KeyEvent event) {
        // Any action other than down, such as up or multiple, is shown with the up arrow.
        android(event, KeyEvent.keyCodeToString(event.getKeyCode())
                + (event.getAction() == KeyEvent.ACTION_DOWN ? " ↓" : " ↑"));
    }

    static void observe(MotionEvent event) {
        // Locale.ROOT keeps a decimal point in the axis values whatever the device locale.
        android(event, String.format(Locale.ROOT, "eixos X %.2f Y %.2f hat %.0f/%.0f",
                event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y)));
    }

    static void shortcut(KeyEvent event) {
        line("Atalho do sistema ignorado: " + KeyEvent.keyCodeToString(event.getKeyCode()));
    }

    static synchronized void removed(int deviceId) {
        // Falls back to "#" plus the id when the device never sent an event that was recorded.
        line("Android removido: " + names.getOrDefault(deviceId, "#" + deviceId));
    }

    static void usbDisconnected(String identity) {
        line("USB desconectado: " + identity);
    }

    static void usb(UsbDevice device, String message) {
        line(ControllerDiscovery.usbName(device) + ": " + message);
    }

    static void hidAttempt(UsbDevice device, int interfaceId, int requested, int transferred,
                           boolean temporaryClaim) {
        line(String.format(Locale.ROOT, "%s: descritor HID interface %d, %d de %d bytes%s",
                ControllerDiscovery.usbName(device), interfaceId, transferred, requested,
                temporaryClaim ? " (reserva temporária)" : ""));
    }

    /**
     * A direct USB failure. When Android already delivers this very controller, ControllerRecovery
     * decides whether its input is offered to the screen in front.
     */
    static void failure(UsbActivity owner, UsbDevice device, String message) {
        line(ControllerDiscovery.usbName(device) + ": falha · " + message);
        // An explicit owner wins; without one the front screen is used, and nothing more happens
        // if there is none or it is finishing.
        UsbActivity screen = owner != null ? owner : front.get();
        if (screen == null || screen.isFinishing()) return;
        List<InputDevice> android = matches(device);
        int sameName = 0;
        for (InputDevice d : android)
            if (ControllerRecovery.sameName(d.getName(), ControllerDiscovery.usbName(device))) sameName++;
        // Only a single match is passed on as input; with zero or two matches input is null and
        // its vendor and product ids go to ControllerRecovery as 0.
        InputDevice input = android.size() == 1 ? android.get(0) : null;
        ControllerRecovery.Action action = ControllerRecovery.decide(
                UsbTransportChoice.mode(screen, device),
                input == null ? 0 : input.getVendorId(), input == null ? 0 : input.getProductId(),
                device.getVendorId(), device.getProductId(), input != null, androidReceived(device),
                sameName, android.size(), input != null && ControllerDiscovery.gamepad(input));
        // Every outcome but WAIT posts to the UI thread, because this method can run on a USB
        // reader thread; input may still be null there.
        if (action != ControllerRecovery.Action.WAIT)
            screen.runOnUiThread(() -> UsbTransportChoice.useAndroidForInput(screen, input));
    }

    static synchronized void usbReport(String identity, UsbDevice device) {
        // A new identity starts at 1 and each later report adds 1.
        reports.merge(identity, 1, Integer::sum);
    }

    static void usbCommand(UsbDevice device, TwinReport report) {
        line(ControllerDiscovery.usbName(device) + ": comando " + String.format(Locale.ROOT,
                "botões 0x%x hat %d eixos %s", report.common.buttons, report.common.hat,
                java.util.Arrays.toString(report.common.raw)));
    }

    static synchronized void usbData(String pad, int rawButtons, int hat, int[] report) {
        usbData.put(pad, String.format(Locale.ROOT, "botões 0x%x hat %d eixos %s",
                rawButtons, hat, java.util.Arrays.toString(report)));
    }

    static synchronized String usbLabel(Context context, String identity) {
        String name = UsbPadProfile.load(context, identity).name;
        // A profile with an empty name is shown by its identity instead.
        return (name.isEmpty() ? identity : name) + "\n"
                + reports.getOrDefault(identity, 0) + " relatórios recebidos";
    }

    private static synchronized boolean sameDevice(int id, UsbDevice device) {
        int[] identity = identities.get(id);
        // && binds tighter than ||, so a name match alone is enough even when the ids differ or
        // were never stored.
        return identity != null && identity[0] == device.getVendorId() && identity[1] == device.getProductId()
                || ControllerRecovery.sameName(names.get(id), ControllerDiscovery.usbName(device));
    }

    /** True when Android delivered events from this USB device at or after the uptime given. */
    static synchronized boolean androidEventsSince(UsbDevice device, long uptimeMillis) {
        // The first recorded device at or after the given uptime that matches ends the search.
        for (Map.Entry<Integer, Long> seen : lastEvent.entrySet())
            if (seen.getValue() >= uptimeMillis && sameDevice(seen.getKey(), device)) return true;
        return false;
    }

    static boolean androidReceived(UsbDevice device) {
        // Long.MIN_VALUE lets every recorded event qualify, so this asks whether Android ever
        // delivered this device while the process ran.
        return androidEventsSince(device, Long.MIN_VALUE);
    }

    /** The connected Android input devices that stand for this USB device. */
    static List<InputDevice> matches(UsbDevice device) {
        List<InputDevice> out = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are skipped; a device matches by both ids together, or by name
            // alone.
            if (d != null && !d.isVirtual() && (d.getVendorId() == device.getVendorId()
                    && d.getProductId() == device.getProductId()
                    || ControllerRecovery.sameName(d.getName(), ControllerDiscovery.usbName(device))))
                out.add(d);
        }
        return out;
    }

    static synchronized void resumed(UsbActivity activity) {
        front = new WeakReference<>(activity);
    }

    static synchronized void paused(UsbActivity activity) {
        // Clears only when the pausing screen is still the stored one, so a screen resumed earlier
        // is not lost when an older one pauses late.
        if (front.get() == activity) front = new WeakReference<>(null);
    }

    static synchronized String text(Context context) {
        StringBuilder out = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Only devices ControllerProfiles accepts as configurable are listed.
            if (d == null || !ControllerProfiles.configurable(d)) continue;
            out.append(d.getName()).append(" · ").append(ControllerProfiles.description(context, d));
            long last = lastEvent.getOrDefault(id, -1L);
            // -1 means no recorded event; seconds come from integer division, so 2500 ms since the
            // event shows as "2 s".
            out.append(last < 0 ? " · nenhum comando recebido\n"
                    : " · último comando há " + (SystemClock.uptimeMillis() - last) / 1000 + " s\n");
        }
        for (Map.Entry<String, String> data : usbData.entrySet())
            out.append(data.getKey()).append(": ").append(data.getValue()).append('\n');
        // The placeholder appears only when neither an Android device nor a USB snapshot was
        // written.
        if (out.length() == 0) out.append("Nenhum controle detectado.\n");
        out.append("\nEventos recentes:\n");
        for (String line : lines) out.append(line).append('\n');
        out.append("\nColeta HID:\n").append(HidEvidence.report(context));
        return out.toString();
    }

    static void show(UsbActivity activity) {
        new UsbDialogs.Builder(activity).setTitle("Meu controle não funcionou")
                .setMessage(text(activity))
                .setPositiveButton("Coletar relatório HID", (dialog, which) -> {
                    UsbManager manager = activity.getSystemService(UsbManager.class);
                    // Evidence is requested for each attached device that passes the candidate
                    // rule; nothing is requested if the USB service is unavailable.
                    if (manager != null) for (UsbDevice device : manager.getDeviceList().values())
                        if (ControllerDiscovery.usbCandidate(device)) HidEvidence.request(device);
                    activity.status("Coleta HID pedida por 60 s: reconecte o receptor em Controles físicos.");
                })
                .setNegativeButton("Voltar", null).show();
    }

    private ControllerDiagnostics() {}
}
