/*
 * Runs every call into the native SNES core on one dedicated thread named "snes-core", so native
 * work is serialized and never overlaps. Each public method wraps its native call in a task and
 * blocks the caller until the task finishes. The library must be loaded before any native call,
 * which the class's static initializer does. Save and restore each come in two forms that share
 * one native entry point and differ only by the battery flag. frameBatch runs a frame and a
 * diagnostics read in one task, so no other engine call can run between them.
 */
package com.lorrorex.games;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SnesEngine {
    public static final String VERSION = "bsnes-mercury-79d7f9d-performance-state1";
    /**
     * A single worker thread queues tasks in submission order, so concurrent callers from any
     * thread reach the native core one at a time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "snes-core"));

    static {
        // Runs once when the class initializes, before any native method can be reached.
        System.loadLibrary("lorrorex_snes");
    }

    /**
     * Blocks on get() until the worker finishes the task. Any failure is rethrown as
     * IllegalStateException with the original kept as the cause, including an exception thrown by
     * the task, an interruption of the waiting thread, or a rejected submission.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            return worker.submit(callable).get();
        } catch (Exception failure) {
            throw new IllegalStateException("Falha no motor SNES", failure);
        }
    }

    public static boolean load(byte[] rom) {
        return call(() -> nativeLoad(rom));
    }

    /**
     * Convenience form that passes 0 as the button mask.
     */
    public static int frame(int port, int[] pixels, short[] audio) {
        return frame(port, 0, pixels, audio);
    }

    public static int frame(int port, int buttons, int[] pixels, short[] audio) {
        return call(() -> nativeFrame(port, buttons, pixels, audio));
    }

    public static void audit(boolean enabled) {
        call(() -> {
            nativeAudit(enabled);
            return null;
        });
    }

    public static double[] info() {
        return call(SnesEngine::nativeInfo);
    }

    /**
     * Returns the sample count from nativeFrame and fills diagnostics with the core's info in the
     * same task.
     */
    public static int frameBatch(
            int port,
            int buttons,
            int[] pixels,
            short[] audio,
            double[] diagnostics) {
        // Checked on the caller's thread before anything is queued, so a short or null buffer
        // fails here without running a frame.
        if (diagnostics == null || diagnostics.length < 5) {
            throw new IllegalArgumentException("SNES info buffer requires 5 values");
        }
        return call(() -> {
            int samples = nativeFrame(port, buttons, pixels, audio);
            nativeInfoInto(diagnostics);
            return samples;
        });
    }

    /**
     * The flag false selects the full state. battery() below passes true for the same native pair.
     */
    public static byte[] save() {
        return call(() -> nativeSave(false));
    }

    public static boolean restore(byte[] state) {
        return call(() -> nativeRestore(state, false));
    }

    public static byte[] battery() {
        return call(() -> nativeSave(true));
    }

    public static boolean battery(byte[] save) {
        return call(() -> nativeRestore(save, true));
    }

    public static byte[] ram() {
        return call(SnesEngine::nativeRam);
    }

    private static native boolean nativeLoad(byte[] rom);

    private static native int nativeFrame(
            int port,
            int buttons,
            int[] pixels,
            short[] audio);

    private static native void nativeAudit(boolean enabled);

    private static native double[] nativeInfo();

    private static native void nativeInfoInto(double[] target);

    private static native byte[] nativeSave(boolean battery);

    private static native boolean nativeRestore(byte[] data, boolean battery);

    private static native byte[] nativeRam();

    private static native int[] nativeAudioProbe();

    public static int[] audioProbe() {
        return call(SnesEngine::nativeAudioProbe);
    }
}
