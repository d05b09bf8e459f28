/*
 * Gathers HID diagnostics into a single "hid-evidence" preference string. request arms a one-shot
 * 60-second window for one device path, and take consumes it. descriptor starts a fresh record
 * with the device identity and descriptor bytes, append adds lines up to a size cap, and collect
 * reads changing interrupt reports for a limited time. report returns the accumulated text. All
 * static state and preference writes are guarded by the class lock shared by the synchronized
 * methods.
 */
package com.lorrorex.games;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

// Coleta curta de descritores e relatórios HID para diagnóstico.
final class HidEvidence {
    private static String requestedPath;
    private static long expires;

    static synchronized void request(UsbDevice device) {
        requestedPath = device.getDeviceName();
        // uptimeMillis is monotonic, so the 60,000 ms window is unaffected by wall-clock changes.
        expires = SystemClock.uptimeMillis() + 60_000;
    }

    static synchronized boolean take(UsbDevice device) {
        // Success clears the path so one request allows one take; a failed or expired take leaves
        // it set until the next request.
        boolean ok = device.getDeviceName().equals(requestedPath)
                && SystemClock.uptimeMillis() <= expires;
        if (ok) requestedPath = null;
        return ok;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 255 avoids sign extension, so byte -1 prints as "ff".
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }

    static synchronized void descriptor(Context context, UsbDevice device,
                                        UsbInterface iface, byte[] descriptor) {
        // Skips if the same hex already appears; otherwise the stored text is replaced rather than
        // extended, starting a new record.
        if (Store.prefs(context).getString("hid-evidence", "").contains(hex(descriptor))) return;
        Store.prefs(context).edit().putString("hid-evidence",
                ControllerDiscovery.usbName(device)
                + String.format(Locale.ROOT, " %04x:%04x", device.getVendorId(), device.getProductId())
                + " interface " + iface.getId()
                + "\nDescritor lido (" + descriptor.length + " bytes):\n" + hex(descriptor) + "\n").apply();
    }

    private static synchronized void append(Context context, String line) {
        String current = Store.prefs(context).getString("hid-evidence", "");
        // Evita diagnóstico pesado.
        if (current.length() >= 40_000) return;
        Store.prefs(context).edit().putString("hid-evidence", current + line + "\n").apply();
    }

    static String report(Context context) {
        return Store.prefs(context).getString("hid-evidence", "Nenhuma coleta HID disponível");
    }

    static void collect(Context context, UsbDeviceConnection connection,
                        UsbInterface iface, BooleanSupplier stillCurrent) throws Exception {
        // The one-argument UsbRequest.queue and the timed requestWait used below require API 26.
        if (Build.VERSION.SDK_INT < 26) {
            append(context, "Coleta de relatórios HID requer Android 8 ou superior. Controles continuam disponíveis.");
            return;
        }
        UsbEndpoint endpoint = null;
        // Exactly one interrupt IN endpoint must exist; a second one aborts as ambiguous.
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint candidate = iface.getEndpoint(i);
            if (candidate.getDirection() == UsbConstants.USB_DIR_IN
                    && candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endpoint != null) throw new IllegalStateException("Coleta: endpoints ambíguos");
                endpoint = candidate;
            }
        }
        // The report buffer is sized from this packet size, which is capped at 512 bytes.
        if (endpoint == null || endpoint.getMaxPacketSize() > 512)
            throw new IllegalStateException("Coleta: endpoint inválido");
        if (!stillCurrent.getAsBoolean()) return;
        // Passing true forces the claim, detaching a kernel driver if one holds the interface.
        if (!connection.claimInterface(iface, true))
            throw new IllegalStateException("Coleta: reserva recusada");
        UsbRequest request = new UsbRequest();
        try {
            if (!request.initialize(connection, endpoint))
                throw new IllegalStateException("Coleta: inicialização recusada");
            // One 10-second deadline covers the whole collection, not each report.
            long deadline = SystemClock.uptimeMillis() + 10_000;
            ByteBuffer buffer = ByteBuffer.allocateDirect(endpoint.getMaxPacketSize());
            byte[] previous = null;
            int reports = 0;
            while (stillCurrent.getAsBoolean()
                    && SystemClock.uptimeMillis() < deadline && reports < 24) {
                ((Buffer) buffer).clear();
                if (!request.queue(buffer))
                    throw new IllegalStateException("Coleta: leitura recusada");
                UsbRequest answer = null;
                while (stillCurrent.getAsBoolean() && SystemClock.uptimeMillis() < deadline) {
                    // Waiting in 200 ms slices lets cancellation and the deadline be rechecked; a
                    // timeout just loops.
                    try { answer = connection.requestWait(200); break; }
                    catch (TimeoutException linearTimeout) { continue; }
                }
                // Cancelada ou sem resposta no prazo: descarta a leitura pendente.
                if (answer == null) { request.cancel(); break; }
                // A completion for any other request on this connection aborts collection.
                if (answer != request)
                    throw new IllegalStateException("Coleta interrompida");
                byte[] current = new byte[buffer.position()];
                ((Buffer) buffer).flip(); buffer.get(current);
                // Registra apenas relatórios diferentes do anterior.
                if (!Arrays.equals(previous, current)) {
                    append(context, "Relatório " + (++reports) + ": " + hex(current));
                    previous = current;
                }
            }
            // Written even with zero reports, but skipped when an exception ends the loop.
            append(context, "Coleta encerrada; relatórios distintos consecutivos: " + reports);
        } finally {
            // Cancel, close and interface release are handed to InputResources.close in that
            // order; a returned exception is rethrown and replaces any exception already
            // propagating.
            RuntimeException cleanup = InputResources.close(
                    request::cancel, request::close, () -> {
                        if (!connection.releaseInterface(iface))
                            throw new IllegalStateException("Coleta: liberação recusada");
                    });
            if (cleanup != null) throw cleanup;
        }
    }
}
