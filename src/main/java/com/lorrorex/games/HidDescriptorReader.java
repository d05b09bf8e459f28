/*
 * Fetches an HID report descriptor through an abstract Transport and works out its expected size
 * from a USB configuration descriptor. expectedLength walks the configuration and returns the
 * report length declared for one interface, or 0 when unknown. read accepts a transfer only if it
 * matches that length (or any 1 to 4096 bytes when it is 0). On failure it retries once inside a
 * claim/release pair. stillCurrent is checked before every transfer so a stale request stops
 * early.
 */
package com.lorrorex.games;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class HidDescriptorReader {
    interface Transport {
        int read(byte[] buffer);
        boolean claim();
        void release();
    }

    /**
     * Raised when release fails; since it is thrown from finally, it supersedes any read failure
     * already captured.
     */
    static final class CleanupFailure extends IllegalStateException {
        CleanupFailure(RuntimeException cause) {
            super("Falha ao liberar reserva temporária HID", cause);
        }
    }

    static byte[] read(Transport transport, int expectedLength, BooleanSupplier stillCurrent) {
        if (expectedLength < 0 || expectedLength > HidGamepad.MAX_DESCRIPTOR)
            throw new IllegalArgumentException("Tamanho HID fora do limite");
        // With an unknown length (0) the buffer takes the full 4096-byte ceiling, so any plausible
        // descriptor fits.
        byte[] buffer = new byte[expectedLength == 0 ? HidGamepad.MAX_DESCRIPTOR : expectedLength];
        if (!stillCurrent.getAsBoolean()) throw new IllegalStateException("Leitura HID cancelada");
        int length = transport.read(buffer);
        // Copying to length trims the unused tail of the 4096-byte buffer.
        if (valid(length, expectedLength, buffer.length)) return Arrays.copyOf(buffer, length);

        // Kept so the retry's error message can report both attempts.
        String firstFailure = result(length, expectedLength);
        if (!stillCurrent.getAsBoolean()) throw new IllegalStateException("Leitura HID cancelada");
        // Retry once with the interface temporarily claimed.
        if (!transport.claim())
            throw new IllegalStateException(firstFailure + "; reserva temporária recusada");
        byte[] retry = null;
        // The failure is held rather than thrown so release runs first; exceptions other than
        // IllegalStateException still propagate, but only after release.
        IllegalStateException failure = null;
        try {
            if (!stillCurrent.getAsBoolean())
                throw new IllegalStateException("Leitura HID cancelada");
            length = transport.read(buffer);
            if (!valid(length, expectedLength, buffer.length)) {
                throw new IllegalStateException(result(length, expectedLength)
                        + " após reserva temporária; tentativa inicial: " + firstFailure);
            }
            retry = Arrays.copyOf(buffer, length);
        } catch (IllegalStateException error) {
            failure = error;
        } finally {
            // A reserva temporária é sempre liberada após a leitura.
            try { transport.release(); } catch (RuntimeException releaseFailure) {
                throw new CleanupFailure(releaseFailure);
            }
        }
        if (failure != null) throw failure;
        return retry;
    }

    private static String result(int length, int expectedLength) {
        // E.g. length -1 gives "transferência retornou -1", and 10 against an expected 52 gives
        // "10 de 52 bytes".
        return length < 0 ? "Descritor indisponível (transferência retornou " + length + ")"
                : length == 0 ? "Descritor vazio"
                : "Descritor parcial/inválido (" + length + " de " + expectedLength + " bytes)";
    }

    private static boolean valid(int length, int expectedLength, int bufferLength) {
        // With expected 0 any length from 1 to the buffer size passes; with expected 52 only
        // exactly 52 does.
        return length > 0 && length <= bufferLength
                && (expectedLength == 0 || length == expectedLength);
    }

    // Lê do descritor de configuração USB o tamanho do descritor de relatório HID da interface pedida.
    static int expectedLength(byte[] configuration, int targetInterface) {
        // A missing configuration yields 0, which read treats as unknown length.
        if (configuration == null) return 0;
        int offset = 0, result = 0; boolean target = false;
        // Each descriptor starts with its length byte and type byte, so the loop needs at least
        // two bytes left.
        while (offset + 2 <= configuration.length) {
            int length = configuration[offset] & 0xFF;
            int type = configuration[offset + 1] & 0xFF;
            // A length below 2 would stop offset from advancing; a length past the end would read
            // out of bounds.
            if (length < 2 || offset + length > configuration.length)
                throw new IllegalArgumentException("Descritor USB inválido/truncado");
            // Type 4 is the standard interface descriptor; bytes 2 and 3 are its number and
            // alternate setting, and only alternate setting 0 selects the target.
            if (type == 4) {
                if (length < 9) throw new IllegalArgumentException("Interface USB inválida");
                // target persists until the next interface descriptor, so HID descriptors that
                // follow are attributed to this interface.
                target = (configuration[offset + 2] & 0xFF) == targetInterface
                        && configuration[offset + 3] == 0;
            }
            // Type 0x21 is the HID descriptor; byte 5 gives the number of 3-byte entries (type
            // plus 16-bit length) starting at byte 6.
            if (type == 0x21 && target) {
                if (length < 6) throw new IllegalArgumentException("Descritor HID inválido");
                int descriptors = configuration[offset + 5] & 0xFF;
                if (6 + descriptors * 3 > length)
                    throw new IllegalArgumentException("Descritor HID parcial");
                for (int i = 0, position = offset + 6; i < descriptors; i++, position += 3) {
                    if ((configuration[position] & 0xFF) == 0x22) {
                        // Little-endian: bytes 0x34 0x01 give 0x0134 = 308.
                        int current = (configuration[position + 1] & 0xFF)
                                | ((configuration[position + 2] & 0xFF) << 8);
                        if (current <= 0 || current > HidGamepad.MAX_DESCRIPTOR) throw new IllegalArgumentException(
                                "Tamanho HID fora do limite: " + current);
                        // Repeated report entries with the same length are accepted; differing
                        // ones are rejected.
                        if (result != 0 && result != current) throw new IllegalArgumentException(
                                "Comprimentos HID ambíguos");
                        result = current;
                    }
                }
            }
            offset += length;
        }
        // Stays 0 when the interface is absent or declares no report descriptor.
        return result;
    }
}
