/*
 * Finds attached receivers with vendor 0x20bc and product 0x5500 and asks for USB permission one
 * device at a time. For each of HID interfaces 0 and 1 it runs a background Reader thread that
 * polls a 9-byte interrupt-IN endpoint and passes decoded reports to the Sink. Direct reading is
 * skipped while Android already exposes a matching gamepad or joystick, unless the single attached
 * receiver is set to direct mode. start() registers the broadcast receiver, the input-device
 * listener and a 250 ms watchdog, and scan() does nothing until the host is both started and
 * focused. Reader threads never touch the readers map directly; they post back through the ui
 * handler, which checks the map there.
 */
package com.lorrorex.games;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class UsbPadHost implements InputManager.InputDeviceListener {
    /**
     * Gets each mapped report (identity, player slot, profile result, six axes, button bits, hat
     * with 15 as centre, raw bytes) plus user-facing status text; on shutdown it gets a neutral
     * report with zero axes, hat 15 and raw sticks at 128.
     */
    public interface Sink {
        void state(String identity, int player, int mapped, short[] axes, int buttons, int hat, int[] raw);
        void status(String text);
    }

    /**
     * Base identity for interface 0. Interface 1 swaps the trailing :if0 for :if1, and a hashed
     * serial is appended when the device reports one, so profiles and player ports are keyed per
     * interface and per receiver.
     */
    public static final String FALLBACK_ID = "20bc:5500:" + TomateReport.DESCRIPTOR_SHA + ":if0";
    /**
     * Matches on vendor and product id only; Reader checks the interface and endpoint layout
     * later.
     */
    public static boolean target(UsbDevice device) { return device.getVendorId() == 0x20bc && device.getProductId() == 0x5500; }

    private static boolean occupiesPlayer(InputDevice device) {
        if (device.getVendorId() == 0 && device.getProductId() == 0 && "sunxi-ir-uinput".equals(device.getName())
                && !device.supportsSource(InputDevice.SOURCE_JOYSTICK)) return false;
        return device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK);
    }

    /**
     * True when the input stack already lists a device with the same ids as a gamepad or joystick;
     * scan and inputChanged then leave the receiver to that path.
     */
    public static boolean nativeWorks() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.getVendorId() == 0x20bc && device.getProductId() == 0x5500
                    && (device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) return true;
        }
        return false;
    }

    /**
     * One lock per reader key (device name and interface), static so every host instance shares
     * it; Reader.run holds it for its whole life, so a new if0 reader waits until the previous if0
     * reader of the same receiver has closed its connection, while other receivers read freely.
     */
    private static final Map<String, Object> INTERFACE_LOCKS = new ConcurrentHashMap<>();

    private final UsbActivity owner;
    private final UsbManager usb;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Sink sink;
    /**
     * Keyed by device name plus ":if0" or ":if1"; attempted uses the same keys and blocks a second
     * start until focus, retry, reload, detach or inputChanged clears it.
     */
    private final Map<String, Reader> readers = new HashMap<>();
    private final Set<String> attempted = new HashSet<>();
    private final String permissionAction;
    /**
     * Name of the device awaiting a permission reply, or empty when none is pending; scan issues
     * at most one request at a time.
     */
    private String pending = "";
    /**
     * request() supplies the number sent as the "epoch" extra and as the PendingIntent request
     * code, and accept() is consulted with it before a permission reply is acted on.
     */
    private final UsbPermissionEpoch permissionEpoch = new UsbPermissionEpoch();
    private PendingIntent requestIntent;
    private boolean started;
    private boolean focused;
    /**
     * Static, so these outlive a host instance: denied stops permission requests until retry or
     * detach, and announced limits the recognition notice to once per interface key.
     */
    private static final Set<String> denied = new HashSet<>();
    private static final Set<String> announced = new HashSet<>();

    public UsbPadHost(UsbActivity owner, Sink sink) {
        this.owner = owner;
        this.sink = sink;
        usb = owner.getSystemService(UsbManager.class);
        permissionAction = owner.getPackageName() + ".USB_PAD_PERMISSION";
    }

    boolean permissionPending() { return !pending.isEmpty(); }

    /**
     * Repeated calls do nothing. On API 33 and later the receiver is registered as not exported,
     * and scan here only acts if focus(true) came first.
     */
    public void start() {
        if (started) return;
        started = true;
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) owner.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else owner.registerReceiver(receiver, filter);
        owner.getSystemService(InputManager.class).registerInputDeviceListener(this, ui);
        ui.postDelayed(watchdog, 250);
        scan();
    }

    /**
     * Can be called without a prior start; readers are stopped first, and unregistering happens
     * only if start ran.
     */
    public void stop() {
        focused = false;
        stopReaders();
        ui.removeCallbacks(watchdog);
        if (started) {
            owner.unregisterReceiver(receiver);
            owner.getSystemService(InputManager.class).unregisterInputDeviceListener(this);
            started = false;
        }
    }

    /**
     * Gaining focus clears attempted so interfaces that failed earlier are tried again; losing
     * focus stops readers but keeps the receiver and listener registered.
     */
    public void focus(boolean value) {
        focused = value;
        if (value) { attempted.clear(); scan(); }
        else stopReaders();
    }

    /**
     * Unlike reload, this also clears denied, so the next scan asks for permission again on
     * receivers that were refused.
     */
    public void retry() {
        TwinUsbSession.retryAll(owner);
        denied.clear();
        attempted.clear();
        stopReaders();
        scan();
    }

    public void reload() {
        TwinUsbSession.reloadAll(owner);
        attempted.clear();
        stopReaders();
        scan();
    }

    /**
     * A local reader counts only once its report descriptor has been verified, not merely while
     * its thread runs.
     */
    public boolean isReading() {
        if (TwinUsbSession.get(owner).reading()) return true;
        for (Reader reader : readers.values()) if (reader.active && reader.verified) return true;
        return false;
    }

    /**
     * Every 250 ms, drops any verified reader silent for more than 1500 ms; for example, a last
     * report at 10000 ms checked at 11750 ms gives 1750 and is dropped. The key stays in
     * attempted, so scan does not restart it until attempted is cleared.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!started) return;
            for (Reader reader : new ArrayList<>(readers.values())) {
                if (!reader.active || !reader.verified || SystemClock.elapsedRealtime() - reader.lastReport <= 1500) continue;
                readers.remove(reader.key);
                reader.stop();
                sink.status("Receptor sem relatórios; comandos liberados. Use Reconectar em Controles.");
            }
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Handles detach, the private permission reply, and any other registered action (attach),
     * which just triggers a rescan.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // On detach, cancels a pending request for that device, stops its readers and forgets
            // its denied, announced and attempted entries so a reattach starts fresh.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (device == null || !target(device)) return;
                String name = device.getDeviceName();
                if (name.equals(pending)) {
                    pending = ""; permissionEpoch.cancel();
                    if (requestIntent != null) { requestIntent.cancel(); requestIntent = null; }
                }
                for (Reader reader : new ArrayList<>(readers.values())) {
                    if (!reader.device.getDeviceName().equals(name)) continue;
                    readers.remove(reader.key); reader.stop();
                    PlayerPorts.disconnectUsb(reader.identity);
                }
                denied.remove(name);
                announced.removeIf(value -> value.startsWith(name + ":if"));
                attempted.removeIf(value -> value.startsWith(name + ":if"));
                sink.status("Controle USB desconectado; comandos liberados.");
                return;
            }
            if (!permissionAction.equals(intent.getAction())) { scan(); return; }
            // A reply counts only for the pending device, and only if the epoch check passes given
            // whether the device is still listed; permission is then read from hasPermission
            // rather than from the intent's grant extra.
            if (device != null && target(device) && pending.equals(device.getDeviceName())
                    && permissionEpoch.accept(device.getDeviceName(), intent.getIntExtra("epoch", -1), usb.getDeviceList().containsKey(device.getDeviceName()))) {
                // The one-shot intent has already fired, so it is dropped without cancelling.
                pending = ""; requestIntent = null;
                if (!usb.hasPermission(device)) {
                    denied.add(device.getDeviceName());
                    sink.status("Acesso USB recusado. Pode tentar novamente em Controles → Receptor USB.");
                }
                scan();
            }
        }
    };

    /**
     * Each reader's own cleanup later finds the map no longer holds it and skips sending its
     * neutral state a second time.
     */
    private void stopReaders() { for (Reader reader : readers.values()) reader.stop(); readers.clear(); }
    @Override public void onInputDeviceAdded(int id) { inputChanged(); }
    @Override public void onInputDeviceChanged(int id) { inputChanged(); }
    @Override public void onInputDeviceRemoved(int id) { inputChanged(); }

    /**
     * Any input-device change stops all readers first; direct reading restarts with a fresh
     * attempted set only when the native path is absent or direct mode is wanted.
     */
    private void inputChanged() {
        stopReaders();
        if (!nativeWorks() || wantsDirect()) { attempted.clear(); scan(); return; }
        ControllerNotices.get(owner).refresh();
    }

    /**
     * True only when exactly one target receiver is attached and it is set to "direct"; with two
     * receivers it is always false.
     */
    private boolean wantsDirect() {
        if (usb == null) return false;
        int found = 0; boolean direct = false;
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (!target(device)) continue;
            found++; direct |= "direct".equals(UsbTransportChoice.mode(owner, device));
        }
        return found == 1 && direct;
    }

    private void scan() {
        if (!started || !focused || usb == null) return;
        // Native input already works and direct mode is not chosen, so any direct readers are
        // stopped instead of competing with it.
        if (nativeWorks() && !wantsDirect()) { stopReaders(); return; }
        List<UsbDevice> candidates = new ArrayList<>();
        for (UsbDevice device : usb.getDeviceList().values()) if (target(device)) candidates.add(device);
        for (UsbDevice device : candidates) {
            String name = device.getDeviceName();
            if (UsbTransportChoice.androidPreferred(owner, device) || denied.contains(name)) continue;
            // The early returns stop the scan at the first receiver lacking permission; other
            // receivers wait until the reply arrives and triggers another scan.
            if (!usb.hasPermission(device)) {
                if (pending.isEmpty()) {
                    pending = name;
                    int epoch = permissionEpoch.request(name);
                    int flags = PendingIntent.FLAG_ONE_SHOT;
                    // The mutable flag on API 31 and later lets the system add the device and
                    // grant extras to the broadcast.
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    requestIntent = PendingIntent.getBroadcast(owner, epoch,
                            new Intent(permissionAction).setPackage(owner.getPackageName()).putExtra("epoch", epoch), flags);
                    // If the request throws, the state is rolled back and the device is marked
                    // denied so scans do not loop on it.
                    try { usb.requestPermission(device, requestIntent); } catch (SecurityException | IllegalArgumentException ignored) {
                        requestIntent.cancel(); requestIntent = null; permissionEpoch.cancel(); pending = "";
                        denied.add(name);
                        sink.status("Dispositivo indisponivel durante autorizacao USB. Use Reconectar."); return;
                    }
                    return;
                }
                return;
            }
            String serial = device.getSerialNumber();
            // With several receivers, a serial is needed to keep identities apart, so a receiver
            // without one is skipped; a lone receiver without a serial uses the bare identity.
            if (candidates.size() > 1 && (serial == null || serial.isEmpty())) {
                sink.status("Receptores iguais sem serial único: mantenha um receptor conectado para não misturar perfis.");
                continue;
            }
            for (int interfaceNumber = 0; interfaceNumber < 2; interfaceNumber++) {
                String interfaceKey = name + ":if" + interfaceNumber;
                if (readers.containsKey(interfaceKey) || attempted.contains(interfaceKey)) continue;
                // For example, interface 1 with serial "ABC" gives FALLBACK_ID with :if1, then
                // ":serial:" and the 64-hex-digit SHA-256 of "ABC".
                String identity = interfaceNumber == 0 ? FALLBACK_ID : FALLBACK_ID.replace(":if0", ":if1");
                if (serial != null && !serial.isEmpty()) identity += ":serial:" + sha(serial.getBytes(StandardCharsets.UTF_8));
                owner.usbIdentified(identity);
                UsbPadProfile profile = UsbPadProfile.load(owner, identity);
                PlayerPorts.usb(owner, identity, profile.player);
                // The key is marked before the thread starts, so a reader that fails is not
                // restarted by the next scan.
                attempted.add(interfaceKey);
                Reader reader = new Reader(device, identity, profile, interfaceNumber, interfaceKey);
                readers.put(interfaceKey, reader);
                new Thread(reader, "lorrorex-usb-input-" + interfaceNumber).start();
            }
        }
    }

    /**
     * Owns one interface session: open, claim, descriptor check, then a blocking read loop, with
     * all USB resources released in one place at the end.
     */
    private final class Reader implements Runnable {
        final UsbDevice device; final String identity; final UsbPadProfile profile;
        final int interfaceId; final String key; final UsbInterface usbInterface;
        final UsbEndpoint endpoint; final Object lifecycle = new Object();
        volatile UsbDeviceConnection connection; volatile UsbRequest request;
        volatile boolean active = true, queued, verified; volatile long lastReport;

        Reader(UsbDevice device, String identity, UsbPadProfile profile, int interfaceId, String key) {
            this.device = device; this.identity = identity; this.profile = profile;
            // Picks the interface with the same id, alternate setting 0 and HID class, and an
            // interrupt endpoint at 0x81 plus the id with max packet size 9; if none qualifies, a
            // field stays null and run fails at once.
            this.interfaceId = interfaceId; this.key = key; UsbInterface selected = null; UsbEndpoint input = null;
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                UsbInterface candidate = device.getInterface(index);
                if (candidate == null || candidate.getId() != interfaceId || candidate.getAlternateSetting() != 0
                        || candidate.getInterfaceClass() != UsbConstants.USB_CLASS_HID) continue;
                for (int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); endpointIndex++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
                    if (endpoint.getAddress() == 0x81 + interfaceId && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                            && endpoint.getMaxPacketSize() == 9) input = endpoint;
                }
                selected = candidate;
            }
            usbInterface = selected; endpoint = input;
        }

        /**
         * Runs on the caller's thread. Under the lock it clears active and cancels an outstanding
         * request so requestWait returns, then sends a neutral state and releases the player port.
         */
        void stop() {
            synchronized (lifecycle) { active = false; if (queued && request != null) request.cancel(); }
            sink.state(identity, profile.player, 0, new short[6], 0, 15, new int[] { 128, 128, 128, 128, 0, 0 });
            PlayerPorts.disconnectUsb(identity);
        }

        private void status(String text) {
            // Shown only while this reader is still the current one for its key, so a stale thread
            // cannot overwrite newer status.
            ui.post(() -> { if (started && focused && readers.get(key) == this) sink.status(text); });
        }

        /**
         * Active is checked again after each step that can block, so a stop during openDevice ends
         * the thread before it claims the interface.
         */
        @Override public void run() {
            synchronized (INTERFACE_LOCKS.computeIfAbsent(key, k -> new Object())) {
            try {
            if (usbInterface == null || endpoint == null) throw new IllegalStateException("Interface/protocolo USB diferente do receptor capturado");
            if (!active) return;
            connection = usb.openDevice(device);
            if (connection == null) throw new IllegalStateException("Android não abriu o receptor");
            if (!active) return;
            if (!connection.claimInterface(usbInterface, true)) throw new IllegalStateException("Interface " + interfaceId + " ocupada ou recusada");
            // Only the exact HID report descriptor that was validated is accepted.
            byte[] descriptor = new byte[123];
            // Requests the HID report descriptor (type 0x22 in the high byte, interface as index,
            // 1 s timeout); it must return exactly 123 bytes whose SHA-256 equals the digest also
            // embedded in FALLBACK_ID.
            int read = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD
                    | 0x01, 0x06,
                    (0x22 << 8), interfaceId, descriptor, descriptor.length, 1000);
            if (read != descriptor.length || !TomateReport.DESCRIPTOR_SHA.equals(sha(descriptor)))
                throw new IllegalStateException("Descritor HID não corresponde ao protocolo validado; adaptação recusada");
            Log.i("LorroRexUsb", "descriptor_verified interface=" + interfaceId
                    + " hash=" + TomateReport.DESCRIPTOR_SHA);
            // Starting the clock here gives the watchdog 1500 ms after verification before a first
            // report must arrive.
            lastReport = SystemClock.elapsedRealtime();
            verified = true;
            // announced.add is false when the key is already present, so the notice appears once
            // per interface until detach.
            ui.post(() -> { if (active && started && announced.add(key)) {
                PlayerPorts.usb(owner, identity, profile.player);
                ControllerNotices.get(owner).recognized(device); } });
            request = new UsbRequest();
            if (!request.initialize(connection, endpoint)) throw new IllegalStateException("Não foi possível iniciar interrupt-IN");
            ByteBuffer buffer = ByteBuffer.allocateDirect(9);
            byte[] value = new byte[9]; byte[] previous = new byte[9];
            boolean hasPrevious = false; TomateReport report = new TomateReport();
            short[] axes = new short[6]; boolean neutralSeen = false;
            while (active) {
                buffer.clear();
                // Queueing under the lock means stop either sees queued set and cancels, or clears
                // active before anything is queued.
                synchronized (lifecycle) { if (!active) break; if (!request.queue(buffer, 9))
                    throw new IllegalStateException("Leitura USB recusada"); queued = true; }
                UsbRequest completed = connection.requestWait();
                synchronized (lifecycle) { queued = false; }
                if (!active) break;
                if (completed != request) throw new IllegalStateException("Leitura USB interrompida");
                // Position 9 means the interrupt transfer filled the whole packet; anything
                // shorter ends the reader.
                if (buffer.position() != 9) throw new IllegalStateException("Relatório USB incompleto; comandos liberados");
                // Set before the duplicate check, so an unchanged pad still satisfies the
                // watchdog.
                lastReport = SystemClock.elapsedRealtime();
                buffer.flip(); buffer.get(value);
                // Identical consecutive packets are not decoded or delivered again.
                if (hasPrevious && Arrays.equals(value, previous)) continue;
                System.arraycopy(value, 0, previous, 0, value.length); hasPrevious = true;
                if (!report.read(value, value.length)) throw new IllegalStateException("Relatório USB fora do protocolo validado");
                int mapped = profile.map(report, axes);
                // Neutral means no buttons, hat 15, raw[4] and raw[5] zero, and each of raw[0..3]
                // within 26 of 128, so 102 to 154 passes and 155 does not.
                boolean neutral = report.buttons == 0 && report.hat == 15 && report.raw[4] == 0 && report.raw[5] == 0;
                for (int axis = 0; axis < 4; axis++) neutral &= Math.abs(report.raw[axis] - 128) <= 26;
                // Reports are ignored until the pad has been seen at rest once.
                if (!neutralSeen) {
                    if (!neutral) continue;
                    neutralSeen = true;
                }
                // Copies are made because report and axes are reused by the next loop pass while
                // the main thread still reads them.
                short[] outAxes = axes.clone(); int buttons = report.buttons; int hat = report.hat;
                int[] raw = report.raw.clone();
                // Waits up to 2 s for the main thread to deliver, so only one report is in flight;
                // a timeout ends the reader.
                CountDownLatch delivered = new CountDownLatch(1);
                ui.post(() -> {
                    try {
                        if (active && started && focused && readers.get(key) == this) {
                            ControllerDiagnostics.usbReport(identity, device);
                            owner.usbReportReceived(identity);
                            sink.state(identity, profile.player, mapped, outAxes, buttons, hat, raw);
                        }
                    } finally { delivered.countDown(); }
                });
                if (!delivered.await(2, TimeUnit.SECONDS))
                    throw new IllegalStateException("Entrega USB ocupada; comandos liberados");
            }
            } catch (Exception e) {
                // A deliberate stop has already cleared active, so only unexpected failures are
                // logged and shown.
                if (active) {
                    Log.w("LorroRexUsb", "USB input stopped", e);
                    status("Controle USB: " + e.getMessage());
                }
            } finally {
                // Cleanup runs under the lock so it cannot interleave with stop cancelling the
                // same request.
                synchronized (lifecycle) {
                    active = false; queued = false;
                    if (request != null) { request.close(); request = null; }
                    if (connection != null) { if (usbInterface != null) connection.releaseInterface(usbInterface);
                        connection.close(); connection = null; }
                }
                Log.i("LorroRexUsb", "reader_closed interface=" + interfaceId);
                // Runs only if the reader ended on its own while still in the map; the key stays
                // in attempted, so it is not restarted automatically.
                ui.post(() -> { if (readers.get(key) == this) { readers.remove(key);
                    sink.state(identity, profile.player, 0, new short[6], 0, 15, new int[]{128,128,128,128,0,0});
                    PlayerPorts.disconnectUsb(identity); } });
            }
            }
        }
    }

    /**
     * Returns 64 lowercase hex digits; SHA-256 is required on every Java platform, so the catch is
     * not expected to run.
     */
    public static String sha(byte[] value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder out = new StringBuilder();
            for (byte item : hash) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
}
