/*
 * Captures gamepad input directly over USB. There is one shared session for the two-channel Twin
 * receiver, and up to four sessions for generic HID pads in "direct" mode, each keyed by
 * UsbTransportChoice.key. A session follows its owning UsbActivity's attach, focus and detach
 * calls. scan either asks Android for USB permission through a broadcast PendingIntent tagged with
 * an epoch, or starts a Reader thread. The Reader claims the HID interface, reads interrupt
 * reports and decodes them into TwinReport. It hands each report to deliver on the main thread
 * through the ui handler and waits for the hand-off to finish. Most session fields are changed on
 * the main thread, while the Reader shares volatile flags and posts its results back through ui.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance registers itself for activity lifecycle callbacks in its constructor. Every
 * session therefore sees every activity start and stop, not only those of its owner.
 */
final class TwinUsbSession implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "LorroRexTwin";
    private final Application app;
    private final UsbManager usb;
    private final String permission;
    private final String genericKey;
    /**
     * This is a placeholder until the Reader builds the real generic identity from the device and
     * its descriptor. Twin sessions never read it, because padIdentity uses twinIdentity for them.
     */
    private String genericIdentity = "hid:pending";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This is an identity-based set, so two activities are never merged by equals. When the last
     * started UsbActivity stops, the background stop is scheduled.
     */
    private final Set<Activity> started =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds the device names already warned about as unconfirmed Twin variants, so each device
     * triggers the warning only once in the life of this session.
     */
    private final Set<String> unrecognized = new HashSet<>();
    private UsbActivity owner;
    private PendingIntent requestIntent;
    /**
     * Holds the name of the device chosen by the last scan. A detach broadcast acts only when the
     * detached device has this name.
     */
    private String devicePath = "";
    /**
     * Each permission request gets a new epoch, sent both as the request code and as an "epoch"
     * extra. A result is accepted only for the current epoch and a still-attached device, so
     * results from cancelled requests are dropped.
     */
    private final UsbPermissionEpoch permissionEpoch = new UsbPermissionEpoch();
    private boolean focused;
    private boolean denied;
    private boolean failed;
    /**
     * While pending is set, scan will not start a second request. The background stop and detach
     * also leave a pending request alive.
     */
    private boolean pending;
    private Reader reader;
    /**
     * Holds the last report seen per channel, indexed channel minus one. clear uses it to decide
     * whether a channel may stay armed.
     */
    private final TwinReport[] latest = new TwinReport[2];
    private UsbPadProfile[] profiles = new UsbPadProfile[2];
    /**
     * A channel forwards input only while armed. clear re-arms it only if the last report was
     * neutral, otherwise deliver waits for a neutral report first. This stops a control held
     * across a focus change from being replayed.
     */
    private final boolean[] armed = new boolean[2];
    private boolean portConflict;
    /**
     * Posted with a delay after focus loss (500 ms) or after the last activity stops (100 ms). It
     * ends the session only if no owner has focus by then and no permission request is pending.
     */
    private final Runnable background = new Runnable() {
        public void run() {
            if (owner == null || !focused) {
                if (!pending) stop();
            }
        }
    };
    /**
     * instance is the lazily created Twin session. generic keeps the per-device sessions in
     * insertion order. The shown code never removes entries from generic, so the cap of four
     * counts every key seen in the process.
     */
    private static TwinUsbSession instance;
    private static final Map<String, TwinUsbSession> generic =
            new LinkedHashMap<>();

    /**
     * Applies a transport-mode change for one device. For a Twin device it stops the shared
     * session and clears its flags, and leaves the next scan to the next attach, focus or
     * broadcast. Devices owned by UsbPadHost are ignored. For any other device, a mode other than
     * "direct" marks an existing session failed so it will not scan again. "direct" creates the
     * session if there is room, resets it and attaches it.
     */
    static void configure(UsbActivity activity, UsbDevice device, String mode) {
        if (target(device)) {
            get(activity).stop();
            get(activity).failed = get(activity).denied = false;
            return;
        }
        if (UsbPadHost.target(device)) return;
        String key = UsbTransportChoice.key(device);
        TwinUsbSession session = generic.get(key);
        if (!"direct".equals(mode)) {
            if (session != null) {
                session.failed = true;
                session.stop();
            }
            return;
        }
        if (session == null) {
            if (generic.size() >= 4) {
                activity.status("Limite de quatro sessoes HID nesta execucao");
                return;
            }
            session = new TwinUsbSession((Application) activity.getApplicationContext(), key);
            generic.put(key, session);
        }
        // The stop comes before the flags are cleared and before attach. This cancels any old
        // request or reader, so attach's scan can start cleanly once the old reader has posted its
        // exit.
        session.stop();
        session.failed = session.denied = false;
        session.attach(activity);
    }

    /**
     * Attaches the Twin session first. It then creates sessions for connected generic devices in
     * "direct" mode that are not known yet, up to the cap, and attaches every generic session.
     * Sessions whose device is absent find no match in scan and stay idle.
     */
    static void attachAll(UsbActivity activity) {
        get(activity).attach(activity);
        UsbManager usb = activity.getSystemService(UsbManager.class);
        if (usb != null)
            for (UsbDevice device : usb.getDeviceList().values())
                if (!target(device) && !UsbPadHost.target(device)
                        && "direct".equals(UsbTransportChoice.mode(activity, device))
                        && !generic.containsKey(UsbTransportChoice.key(device))
                        && generic.size() < 4)
                    generic.put(UsbTransportChoice.key(device), new TwinUsbSession(
                            (Application) activity.getApplicationContext(),
                            UsbTransportChoice.key(device)));
        for (TwinUsbSession session : generic.values()) session.attach(activity);
    }

    /**
     * Only the session owned by this activity reacts, because detach compares owner by identity.
     */
    static void detachAll(UsbActivity activity) {
        get(activity).detach(activity);
        for (TwinUsbSession session : generic.values()) session.detach(activity);
    }

    static void focusAll(UsbActivity activity, boolean windowFocused) {
        get(activity).focus(activity, windowFocused);
        for (TwinUsbSession session : generic.values())
            session.focus(activity, windowFocused);
    }

    /**
     * Returns a fresh list, so changes to the generic map during iteration do not affect callers.
     * The Twin session is added last, and only if it already exists.
     */
    private static List<TwinUsbSession> allSessions() {
        List<TwinUsbSession> all = new ArrayList<>(generic.values());
        if (instance != null) all.add(instance);
        return all;
    }

    static void reloadAll(Context context) {
        get(context).reload();
        for (TwinUsbSession session : generic.values()) session.reload();
    }

    static void retryAll(Context context) {
        get(context).retry();
        for (TwinUsbSession session : generic.values()) session.retry();
    }

    /**
     * Synchronized lazy creation using the application context, so the shared session never holds
     * an activity as its context.
     */
    static synchronized TwinUsbSession get(Context c) {
        if (instance == null)
            instance = new TwinUsbSession((Application) c.getApplicationContext());
        return instance;
    }
    private TwinUsbSession(Application app) { this(app, null); }

    /**
     * The permission action is unique per session. Twin uses the base action, and generic sessions
     * append the hex hashCode of their key, so each receiver only consumes its own permission
     * results. Attach and detach broadcasts reach every session, and matches filters them.
     */
    private TwinUsbSession(Application app, String genericKey) {
        this.genericKey = genericKey;
        this.app = app;
        usb = app.getSystemService(UsbManager.class);
        permission = app.getPackageName() + ".TWIN_USB_PERMISSION"
                + (genericKey != null ? "." + Integer.toHexString(genericKey.hashCode()) : "");
        app.registerActivityLifecycleCallbacks(this);
        IntentFilter filter = new IntentFilter(permission);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                UsbDevice device = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Drops broadcasts that have no device extra or that concern a device owned by
                // another session.
                if (!matches(device)) return;
                if (permission.equals(i.getAction())) {
                    // A missing epoch extra reads as -1. The result is also ignored when no
                    // request is pending, for example after stop cancelled it.
                    if (!pending || !permissionEpoch.accept(
                            device.getDeviceName(), i.getIntExtra("epoch", -1),
                            usb.getDeviceList().containsKey(device.getDeviceName()))) return;
                    pending = false;
                    requestIntent = null;
                    // The outcome is taken from hasPermission at the moment the result arrives. A
                    // refusal sets denied, which blocks scan until retry, configure or an attach
                    // broadcast clears it.
                    if (!usb.hasPermission(device)) {
                        Log.i(TAG, "permission result denied");
                        denied = true;
                        status("Acesso USB recusado. Use Reconectar em Controles físicos.");
                        return;
                    }
                    denied = false;
                    failed = false;
                    Log.i(TAG, "permission result granted");
                    scan();
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(i.getAction())) {
                    // Acts only on the device this session last picked. It frees both player ports
                    // (or the single one for generic) and clears every flag, so the next attach
                    // scans afresh.
                    if (device.getDeviceName().equals(devicePath)) {
                        stop();
                        for (int player = 1; player <= channelCount(); player++)
                            PlayerPorts.disconnectUsb(padIdentity(player));
                        failed = denied = pending = false;
                        status("Twin USB desconectado; comandos liberados.");
                    }
                } else {
                    // Any other action is a device-attach broadcast, which gives a previously
                    // failed or denied session a new chance.
                    failed = denied = false;
                    scan();
                }
            }
        };
        // Android 13 and later require an explicit export flag for receivers registered at
        // runtime.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(receiver, filter);
    }
    /**
     * The Twin receiver carries two pads on one USB device, while a generic session serves a
     * single pad.
     */
    private int channelCount() { return genericKey == null ? 2 : 1; }
    /**
     * Channels are 1-based here, while the latest, armed and profiles arrays are indexed channel
     * minus one.
     */
    private String padIdentity(int channel) {
        return genericKey == null
                ? NativeControllerProfiles.twinIdentity(channel) : genericIdentity;
    }
    /**
     * A generic session accepts only devices that are neither Twin nor UsbPadHost targets and
     * whose transport key equals its own key.
     */
    private boolean matches(UsbDevice device) {
        return device != null && (genericKey == null ? target(device)
                : !target(device) && !UsbPadHost.target(device)
                        && genericKey.equals(UsbTransportChoice.key(device)));
    }

    /**
     * Recognition is delegated to twinVariant, which receives the device descriptor fields plus
     * the serialized interface topology.
     */
    static boolean target(UsbDevice d) {
        return d != null && NativeControllerProfiles.twinVariant(
                d.getVendorId(), d.getProductId(), d.getManufacturerName(),
                d.getProductName(), d.getVersion(), d.getDeviceClass(),
                d.getDeviceSubclass(), d.getDeviceProtocol(), topology(d));
    }
    /**
     * Serializes every configuration, interface and endpoint into one string. For example,
     * configuration 1 with interface 0 (alt 0, class 3, subclass 0, protocol 0) and endpoint 0x81
     * (interrupt, 8-byte packets, interval 10) gives "1[0:0:3:0:0(129:3:8:10,);]|".
     */
    private static String topology(UsbDevice device) {
        StringBuilder out = new StringBuilder();
        for (int c = 0; c < device.getConfigurationCount(); c++) {
            UsbConfiguration config = device.getConfiguration(c);
            out.append(config.getId()).append('[');
            for (int i = 0; i < config.getInterfaceCount(); i++) {
                UsbInterface iface = config.getInterface(i);
                out.append(iface.getId()).append(':').append(iface.getAlternateSetting())
                        .append(':').append(iface.getInterfaceClass()).append(':')
                        .append(iface.getInterfaceSubclass()).append(':')
                        .append(iface.getInterfaceProtocol()).append('(');
                for (int e = 0; e < iface.getEndpointCount(); e++) {
                    UsbEndpoint ep = iface.getEndpoint(e);
                    out.append(ep.getAddress()).append(':').append(ep.getType())
                            .append(':').append(ep.getMaxPacketSize()).append(':')
                            .append(ep.getInterval()).append(',');
                }
                out.append(");");
            }
            out.append("]|");
        }
        return out.toString();
    }

    /**
     * Recognizes the Android input-device view of the receiver by vendor, product and an exact
     * name match.
     */
    static boolean target(InputDevice d) {
        return d != null && d.getVendorId() == 2064 && d.getProductId() == 1
                && "Twin USB Joystick Twin USB Joystick".equals(d.getName());
    }
    static String identity(int player) {
        return NativeControllerProfiles.twinIdentity(player);
    }
    static boolean requestingPermission() {
        if (instance != null && instance.pending) return true;
        for (TwinUsbSession session : generic.values())
            if (session.pending) return true;
        return false;
    }
    /**
     * True only once a live Reader has actually claimed the interface, not while it is still
     * probing descriptors.
     */
    boolean reading() { return reader != null && reader.active && reader.claimed; }

    /**
     * Cancels a scheduled background stop and neutralizes held state, then binds the new owner and
     * reloads profiles. If a verified Reader is already running, it re-announces the identities to
     * the new owner. A scan runs only if the window already has focus.
     */
    void attach(UsbActivity activity) {
        ui.removeCallbacks(background);
        clear();
        owner = activity;
        focused = activity.hasWindowFocus();
        reload();
        if (reader != null && reader.active && reader.verified)
            for (int player = 0; player < channelCount(); player++)
                owner.usbIdentified(padIdentity(player + 1));
        if (focused) scan();
    }
    void detach(UsbActivity activity) {
        if (owner == activity) {
            clear();
            owner = null;
            focused = false;
            ui.removeCallbacks(background);
            // A pending permission request survives detach, so its result can still arrive and be
            // handled by a later owner.
            if (!pending) stop();
        }
    }
    /**
     * Focus changes from non-owners are ignored. Losing focus does not stop immediately. The stop
     * is delayed 500 ms and is cancelled if focus returns first.
     */
    void focus(UsbActivity activity, boolean hasFocus) {
        if (owner != activity) return;
        focused = hasFocus;
        ui.removeCallbacks(background);
        clear();
        if (hasFocus) {
            reload();
            scan();
        } else ui.postDelayed(background, 500);
    }
    /**
     * If a Reader is still running, only the profiles are refreshed. A new scan would return early
     * anyway while reader is set.
     */
    void retry() {
        denied = failed = false;
        if (reader == null) scan();
        else reload();
    }

    /**
     * clear runs before the profiles are replaced, so the neutral state sent to the owner still
     * uses the old profiles' player numbers. Profiles load from the owner when present, otherwise
     * from the application context.
     */
    void reload() {
        clear();
        portConflict = false;
        for (int channel = 0; channel < channelCount(); channel++)
            profiles[channel] = UsbPadProfile.load(
                    owner != null ? owner : app, padIdentity(channel + 1));
    }

    private void status(String message) {
        // Generic sessions reuse the Twin message texts with the device wording swapped.
        if (genericKey != null) message = message.replace("Twin USB", "USB HID");
        if (usb != null)
            for (UsbDevice device : usb.getDeviceList().values())
                if (matches(device)) ControllerDiagnostics.usb(device, message);
        Log.i(TAG, message);
        if (owner != null) owner.status(message);
    }
    /**
     * Recomputes arming from the last reports. While a Reader exists and an owner is bound, it
     * pushes a neutral state for every channel: zero known axes, six zeroed axes, no buttons, a
     * hat of 15 and raw axes centered at 128. The player number comes from the profile, falling
     * back to the channel number. The placeholder identity is no pad and takes no player port.
     */
    private void clear() {
        for (int channel = 0; channel < channelCount(); channel++)
            armed[channel] = latest[channel] != null && latest[channel].neutral();
        if (reader != null && owner != null && !padIdentity(1).equals("hid:pending"))
            for (int player = 0; player < channelCount(); player++)
                owner.state(padIdentity(player + 1), profiles[player] == null
                                ? player + 1 : profiles[player].player, 0, new short[6],
                        0, 15, new int[] { 128, 128, 128, 128, 0, 0 });
    }
    /**
     * Cancels any outstanding permission request and releases the player ports. It only signals
     * the Reader through active. The reader field is cleared later by the Reader's own exit post,
     * so scan cannot start a second Reader before the first has released the device.
     */
    private void stop() {
        if (requestIntent != null) {
            requestIntent.cancel();
            requestIntent = null;
        }
        permissionEpoch.cancel();
        pending = false;
        clear();
        for (int channel = 1; channel <= channelCount(); channel++)
            PlayerPorts.disconnectUsb(padIdentity(channel));
        Arrays.fill(latest, null);
        Arrays.fill(armed, false);
        if (reader != null) reader.active = false;
    }

    private void scan() {
        // Every guard here blocks a new start. An unfocused or ownerless session, a running
        // Reader, an open request, a refusal or an earlier failure all return without action.
        if (owner == null || !focused || reader != null || pending || denied || failed
                || usb == null)
            return;
        // Only the Twin session warns about devices that share the Twin vendor and product numbers
        // but fail the variant check. unrecognized.add makes the warning fire once per device
        // name.
        if (genericKey == null)
            for (UsbDevice device : usb.getDeviceList().values())
                if (device.getVendorId() == 2064 && device.getProductId() == 1
                        && !target(device) && unrecognized.add(device.getDeviceName()))
                    status("Variante Twin não confirmada. Em Controles → Transporte USB, escolha entrada Android ou configure HID genérico; perfil nativo não aplicado.");
        UsbDevice device = null;
        // More than one matching device is refused outright, because the channels could not be
        // assigned to a single receiver.
        for (UsbDevice candidate : usb.getDeviceList().values())
            if (matches(candidate)) {
                if (device != null) {
                    status("Mais de um receptor Twin USB: conecte apenas um para identificar os canais.");
                    return;
                }
                device = candidate;
            }
        // No action is taken when the user prefers Android input for the device, or when a generic
        // device is no longer in "direct" mode.
        if (device == null || UsbTransportChoice.androidPreferred(app, device)
                || genericKey != null && !"direct".equals(UsbTransportChoice.mode(app, device)))
            return;
        devicePath = device.getDeviceName();
        // The Reader relies on UsbDeviceConnection.requestWait with a timeout, which needs API 26.
        // Older systems are marked failed instead of retrying on every scan.
        if (Build.VERSION.SDK_INT < 26) {
            status("Twin USB exclusivo requer Android 8 ou posterior nesta implementação.");
            failed = true;
            return;
        }
        if (usb.hasPermission(device)) {
            // When permission is already held, profiles are refreshed and the Reader thread starts
            // right away, with no broadcast round trip.
            reload();
            reader = new Reader(device);
            new Thread(reader, "lorrorex-twin-usb").start();
            return;
        }
        Log.i(TAG, "requesting normal Android USB permission");
        pending = true;
        int epoch = permissionEpoch.request(device.getDeviceName());
        // The system fills in the device and grant extras, so the intent must stay mutable.
        int flags = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_ONE_SHOT;
        // The epoch is also the request code, so each request gets a distinct PendingIntent
        // instead of reusing an earlier one.
        requestIntent = PendingIntent.getBroadcast(app, epoch,
                new Intent(permission).setPackage(app.getPackageName()).putExtra("epoch", epoch),
                flags);
        try {
            usb.requestPermission(device, requestIntent);
        } catch (SecurityException | IllegalArgumentException error) {
            requestIntent.cancel();
            requestIntent = null;
            permissionEpoch.cancel();
            pending = false;
            failed = true;
            status("Dispositivo indisponivel durante autorizacao USB. Reconecte em Controles.");
        }
    }

    /**
     * Runs on its own thread for one device. active is the stop signal and is cleared by stop or
     * on exit. claimed and claimTime record the interface claim. verified marks that input was
     * confirmed. requestedFailure carries a reason set from the main thread when it stops the
     * Reader on purpose.
     */
    private final class Reader implements Runnable {
        final UsbDevice device;
        volatile boolean active = true, claimed, verified;
        volatile long claimTime = Long.MAX_VALUE;
        volatile String requestedFailure;
        Reader(UsbDevice device) { this.device = device; }
        public void run() {
            if (Build.VERSION.SDK_INT < 26) {
                active = false;
                ui.post(() -> {
                    failed = true;
                    if (reader == this) reader = null;
                    status("Este transporte USB requer Android 8. Entrada Android permanece disponivel.");
                });
                return;
            }
            UsbInterface hid = null;
            UsbEndpoint endpoint = null;
            UsbDeviceConnection connection = null;
            UsbRequest request = null;
            NativeControllerProfiles.TwinStream stream = null;
            HidPadReport hidReport = null;
            String message = null;
            long packets = 0, started = SystemClock.elapsedRealtime();
            try {
                stream = new NativeControllerProfiles.TwinStream();
                // The Twin path requires interface 0, alt 0, HID class, with exactly one interrupt
                // endpoint at address 0x81 and 32-byte packets. The connection is opened only
                // after these checks. A null connection ends in the refused-claim error further
                // down.
                if (genericKey == null) {
                    if (!target(device))
                        throw new IllegalStateException("Variante Twin incompatível; nenhum perfil nativo aplicado");
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface candidate = device.getInterface(i);
                        if (candidate.getId() == 0 && candidate.getAlternateSetting() == 0
                                && candidate.getInterfaceClass() == 3) hid = candidate;
                    }
                    if (hid == null) throw new IllegalStateException("HID0 ausente");
                    for (int e = 0; e < hid.getEndpointCount(); e++) {
                        UsbEndpoint ep = hid.getEndpoint(e);
                        if (ep.getAddress() == 0x81 && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                                && ep.getMaxPacketSize() == 32) {
                            if (endpoint != null)
                                throw new IllegalStateException("Endpoint ambiguo");
                            endpoint = ep;
                        }
                    }
                    if (endpoint == null)
                        throw new IllegalStateException("Endpoint incompativel com captura");
                    connection = usb.openDevice(device);
                } else {
                    // The generic path opens the connection first, because the report descriptor
                    // can only be read through it.
                    connection = usb.openDevice(device);
                    if (connection == null)
                        throw new IllegalStateException("Falha ao abrir dispositivo USB após permissão");
                    HidPadReport parsed = null;
                    String rejection = "Nenhuma interface HID de joystick candidata";
                    Set<Integer> inspected = new HashSet<>();
                    byte[] descriptor = null;
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface candidate = device.getInterface(i);
                        // Only HID interfaces with subclass 0 and protocol 0 at alt 0 are probed,
                        // which excludes boot-protocol interfaces. Each interface id is probed
                        // once, even when it has several alternate settings.
                        if (candidate.getAlternateSetting() != 0
                                || candidate.getInterfaceClass() != UsbConstants.USB_CLASS_HID
                                || candidate.getInterfaceSubclass() != 0
                                || candidate.getInterfaceProtocol() != 0
                                || !inspected.add(candidate.getId())) continue;
                        byte[] candidateDescriptor;
                        HidPadReport candidateReport;
                        try {
                            int expectedDescriptorBytes =
                                    HidDescriptorReader.expectedLength(
                                            connection.getRawDescriptors(), candidate.getId());
                            UsbDeviceConnection reservedConnection = connection;
                            UsbInterface reservedInterface = candidate;
                            // Adapter that lets HidDescriptorReader fetch the report descriptor
                            // and take and release a forced temporary claim if it needs one.
                            // temporary records whether a read happened under that claim, for the
                            // diagnostics.
                            HidDescriptorReader.Transport reservation =
                                    new HidDescriptorReader.Transport() {
                                        private boolean temporary;
                                        @Override
                                        public int read(byte[] buffer) {
                                            // GET_DESCRIPTOR for the interface's HID report descriptor
                                            int transferred = reservedConnection.controlTransfer(
                                                0x81, 0x06, 0x2200, reservedInterface.getId(),
                                                buffer, buffer.length, 1000);
                                            ControllerDiagnostics.hidAttempt(device,
                                                    reservedInterface.getId(), buffer.length,
                                                    transferred, temporary);
                                            return transferred;
                                        }
                                        @Override public boolean claim() {
                                            temporary = reservedConnection.claimInterface(
                                                    reservedInterface, true);
                                            return temporary;
                                        }
                                        @Override public void release() {
                                            // A failed release is raised as an error, and the
                                            // catch below lets cleanup failures abort the whole
                                            // Reader instead of moving on to the next interface.
                                            if (!reservedConnection.releaseInterface(
                                                    reservedInterface))
                                                throw new IllegalStateException(
                                                        "Falha ao liberar reserva temporária HID");
                                        }
                                    };
                            candidateDescriptor = HidDescriptorReader.read(
                                            reservation, expectedDescriptorBytes, () -> active);
                            HidEvidence.descriptor(app, device, candidate, candidateDescriptor);
                            ui.post(() -> ControllerDiagnostics.usb(device,
                                    "Descritor lido; aguardando validação"));
                            if (HidEvidence.take(device))
                                HidEvidence.collect(app, connection, candidate, () -> active);
                            candidateReport =
                                    new HidPadReport(candidateDescriptor);
                            ui.post(() -> ControllerDiagnostics.usb(device,
                                    "Descritor aceito; aguardando comandos USB"));
                        } catch (IllegalArgumentException | IllegalStateException error) {
                            rejection = "Interface " + candidate.getId() + ": " + error.getMessage();
                            if (!active || error instanceof HidDescriptorReader.CleanupFailure) throw error;
                            continue;
                        }
                        UsbEndpoint candidateEndpoint = null;
                        for (int e = 0; e < candidate.getEndpointCount(); e++) {
                            UsbEndpoint current = candidate.getEndpoint(e);
                            if (current.getDirection() != UsbConstants.USB_DIR_IN
                                    || current.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
                                continue;
                            if (candidateEndpoint != null)
                                throw new IllegalStateException("Multiplos endpoints HID");
                            candidateEndpoint = current;
                        }
                        // The single interrupt-IN endpoint must hold the largest report the
                        // descriptor defines and must not exceed 512 bytes. For example, a 9-byte
                        // report on an 8-byte endpoint rejects that interface.
                        if (candidateEndpoint == null
                                || candidateEndpoint.getMaxPacketSize()
                                        < candidateReport.layout.maxReportBytes()
                                || candidateEndpoint.getMaxPacketSize() > 512) {
                            rejection = "Interface " + candidate.getId()
                                    + ": endpoint ausente ou tamanho incompatível com relatório HID";
                            continue;
                        }
                        // A second compatible interface aborts the Reader, because
                        // channel-to-player mapping across several gamepads is not handled.
                        if (hid != null)
                            throw new IllegalStateException("Multiplos gamepads HID: associacao de jogadores requer validacao");
                        hid = candidate;
                        endpoint = candidateEndpoint;
                        parsed = candidateReport;
                        descriptor = candidateDescriptor;
                    }
                    if (parsed == null)
                        throw new IllegalStateException("Nenhum gamepad HID compativel; nenhuma interface reservada. " + rejection);
                    hidReport = parsed;
                    // Builds the identity from hex vendor, hex product, a hash of the descriptor
                    // and the interface id. For example, vendor 0x1234, product 0xab and interface
                    // 0 give "hid:1234:ab:<hash>:if0", followed by ":serial:<hash>" when the
                    // device reports a serial.
                    genericIdentity = "hid:" + Integer.toHexString(device.getVendorId()) + ":"
                            + Integer.toHexString(device.getProductId()) + ":"
                            + UsbPadHost.sha(descriptor) + ":if" + hid.getId();
                    String serial = device.getSerialNumber();
                    if (serial != null && !serial.isEmpty())
                        genericIdentity += ":serial:" + UsbPadHost.sha(
                                serial.getBytes(StandardCharsets.UTF_8));
                    // padIdentity now returns the new identity, so the main thread must reload
                    // profiles under it before reports flow. The Reader waits up to 2 s and fails
                    // if the main thread does not respond in time.
                    CountDownLatch registered = new CountDownLatch(1);
                    ui.post(() -> {
                        if (reader == this && active) reload();
                        registered.countDown();
                    });
                    if (!registered.await(2, TimeUnit.SECONDS))
                        throw new IllegalStateException("Interface do app ocupada");
                }
                // The claim is forced. The active check keeps a Reader that was stopped during
                // descriptor probing from claiming the device.
                if (active && connection != null && connection.claimInterface(hid, true)) {
                    claimed = true;
                    claimTime = SystemClock.uptimeMillis();
                    ui.post(() -> {
                        if (reader == this && active)
                            ControllerDiagnostics.usb(device, genericKey == null
                                    ? "Conferindo os dois canais da variante Twin USB…"
                                    : "USB HID · perfil generico editavel · configure os botoes");
                    });
                } else throw new IllegalStateException("Reserva USB recusada");
                // One UsbRequest and one direct buffer sized to the endpoint's max packet are
                // reused for every read.
                request = new UsbRequest();
                if (!request.initialize(connection, endpoint))
                    throw new IllegalStateException("Inicialização USB recusada");
                ByteBuffer read = ByteBuffer.allocateDirect(endpoint.getMaxPacketSize());
                // Holds the last raw sample per slot, so identical consecutive reports skip the
                // main-thread hand-off.
                byte[][] duplicate = new byte[2][];
                packets = 0;
                long lastSample = SystemClock.elapsedRealtime();
                while (active) {
                    read.clear();
                    if (!request.queue(read)) throw new IllegalStateException("Leitura USB recusada");
                    UsbRequest completed = null;
                    // Waits in 250 ms steps so that active is checked regularly. The Twin receiver
                    // must report within 2 s of its last report. Generic pads get 15 s, and only
                    // before their first packet, after which silence is allowed indefinitely.
                    while (active) {
                        try {
                            completed = connection.requestWait(250);
                            break;
                        } catch (TimeoutException exception) {
                            if (genericKey == null
                                    && SystemClock.elapsedRealtime() - lastSample > 2_000)
                                throw new IllegalStateException("Receptor sem relatórios");
                            if (genericKey != null && packets == 0
                                    && SystemClock.elapsedRealtime() - lastSample > 15_000)
                                throw new IllegalStateException("Controle detectado, mas sem comandos recebidos por USB direto em 15 s");
                        }
                    }
                    // On stop, the queued request is cancelled before cleanup closes it.
                    if (!active) {
                        request.cancel();
                        break;
                    }
                    if (completed != request)
                        throw new IllegalStateException("Leitura USB interrompida");
                    lastSample = SystemClock.elapsedRealtime();
                    packets++;
                    // position is the number of bytes the completed transfer wrote into the
                    // buffer.
                    byte[] sample = new byte[read.position()];
                    read.flip();
                    read.get(sample);
                    TwinReport report;
                    if (hidReport == null) {
                        report = new TwinReport();
                        if (!report.read(sample))
                            throw new IllegalStateException("Relatorio Twin USB desconhecido");
                        // The Twin stream must confirm the two channels before any report is used.
                        // Unconfirmed reports are skipped, and only for the first 2 s after the
                        // thread started.
                        boolean accepted = stream.accept(sample, report);
                        if (accepted && !verified) {
                            verified = true;
                            ui.post(() -> {
                                if (reader == this && active && owner != null) {
                                    for (int player = 0; player < channelCount(); player++)
                                        owner.usbIdentified(padIdentity(player + 1));
                                    ControllerDiagnostics.usb(device,
                                            NativeControllerProfiles.TWIN.origin + " · "
                                                    + NativeControllerProfiles.TWIN.title);
                                    ControllerNotices.get(app).recognized(device);
                                }
                            });
                        }
                        if (!accepted) {
                            if (SystemClock.elapsedRealtime() - started > 2_000)
                                throw new IllegalStateException("Dois canais Twin não confirmados; perfil não aplicado");
                            continue;
                        }
                    } else {
                        report = hidReport.decode(sample);
                        if (report == null)
                            throw new IllegalStateException("Relatorio HID invalido: comandos liberados");
                    }
                    TwinReport parsed = report;
                    int slot = parsed.channel - 1;
                    // A generic pad counts as verified at its first decoded report. Identification
                    // is then announced to the owner.
                    if (genericKey != null && !verified) {
                        verified = true;
                        ui.post(() -> {
                            if (reader == this && active) {
                                ControllerDiagnostics.usb(device,
                                        "USB direto · comandos recebidos · perfil genérico editável");
                                ControllerNotices.get(app).recognized(device);
                                if (owner != null) owner.usbIdentified(genericIdentity);
                            }
                        });
                    }
                    if (Arrays.equals(duplicate[slot], sample)) continue;
                    duplicate[slot] = sample;
                    // Each report waits up to 2 s for deliver to finish on the main thread. This
                    // keeps the Reader from queuing stale input behind a stalled UI and turns a
                    // stall into a failure.
                    CountDownLatch delivered = new CountDownLatch(1);
                    ui.post(() -> {
                        try { deliver(this, parsed); } finally { delivered.countDown(); }
                    });
                    if (!delivered.await(2, TimeUnit.SECONDS))
                        throw new IllegalStateException("Entrega de comandos bloqueada");
                }
            } catch (Exception problem) {
                // Errors raised after a stop are not reported, so a deliberate shutdown ends
                // without a failure message unless requestedFailure was set.
                if (active) message = problem.getMessage();
            } finally {
                active = false;
                if (message == null) message = requestedFailure;
                boolean wasClaimed = claimed;
                UsbRequest openRequest = request;
                UsbDeviceConnection openConnection = connection;
                UsbInterface reservedInterface = hid;
                // Releases resources in order: cancel and close the request, release the interface
                // only if it was claimed, then close the connection. A failure in these steps is
                // logged and becomes the message if none was set.
                RuntimeException cleanupFailure =
                    InputResources.close(
                            () -> { if (openRequest != null) openRequest.cancel(); },
                            () -> { if (openRequest != null) openRequest.close(); },
                            () -> {
                                if (openConnection != null && wasClaimed
                                        && !openConnection.releaseInterface(reservedInterface))
                                    throw new IllegalStateException("Falha ao liberar interface HID");
                            },
                            () -> { if (openConnection != null) openConnection.close(); });
                if (cleanupFailure != null) {
                    Log.e(TAG, "USB cleanup failed", cleanupFailure);
                    if (message == null) message = "Falha ao liberar recursos USB";
                }
                claimed = false;
                Log.i(TAG, "closed packets=" + packets
                        + " elapsed_ms=" + (SystemClock.elapsedRealtime() - started));
                String using = message;
                // The exit post is ignored if a newer Reader has replaced this one. A failure
                // message marks the session failed and reports it. A clean exit rescans, and that
                // scan returns early unless an owner still has focus.
                ui.post(() -> {
                    if (reader != this) return;
                    clear();
                    for (int channel = 1; channel <= channelCount(); channel++)
                        PlayerPorts.disconnectUsb(padIdentity(channel));
                    reader = null;
                    if (using != null) {
                        failed = true;
                        status((genericKey == null ? "Twin USB: "
                                : "USB HID · " + device.getProductName() + ": ")
                                + using + ". Entrada Android permanece disponível.");
                        ControllerDiagnostics.failure(owner, device, using);
                    } else scan();
                });
            }
        }
    }

    /**
     * Only UsbActivity instances count. Once none remain started, the background stop is scheduled
     * after 100 ms.
     */
    @Override public void onActivityStarted(Activity activity) {
        if (activity instanceof UsbActivity) started.add(activity);
    }
    @Override public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty()) {
            ui.removeCallbacks(background);
            ui.postDelayed(background, 100);
        }
    }
    /**
     * Runs on the main thread. Reports from a replaced or stopped Reader are dropped. latest is
     * updated even while the window is unfocused, so arming stays correct. Input reaches the owner
     * only with focus, a loaded profile and an armed channel.
     */
    private void deliver(Reader source, TwinReport report) {
        if (reader != source || !source.active) return;
        latest[report.channel - 1] = report;
        if (owner == null || !focused) return;
        UsbPadProfile profile = profiles[report.channel - 1];
        if (profile == null) return;
        ControllerDiagnostics.usbReport(padIdentity(report.channel), source.device);
        owner.usbReportReceived(padIdentity(report.channel));
        ControllerDiagnostics.usbCommand(source.device, report);
        if (!armed[report.channel - 1]) {
            if (!report.neutral()) return;
            armed[report.channel - 1] = true;
        }
        // For generic pads, Android input events for the same device since the claim mean the
        // events would be duplicated. The Reader is stopped with requestedFailure set, so its exit
        // reports that reason.
        if (genericKey != null && ControllerDiagnostics.androidEventsSince(
                source.device, source.claimTime)) {
            source.requestedFailure = "Comandos Android recebidos durante a reserva USB: "
                    + "associação ambígua; USB direto liberado para evitar duplicação";
            failed = true;
            stop();
            return;
        }
        // The profile maps the common report onto six axes and returns how many of them are known.
        // The owner then receives the mapped axes together with the raw buttons, hat and raw
        // values.
        short[] out = new short[6];
        int known = profile.map(report.common, out);
        owner.state(padIdentity(report.channel), profile.player, known, out,
                report.common.buttons, report.common.hat, report.common.raw);
    }
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    /**
     * Also removes destroyed activities, so a missing stop callback cannot leave the started set
     * non-empty.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        started.remove(activity);
    }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
}
