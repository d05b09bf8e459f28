/*
 * Wraps the native libretro core behind static Java methods that each submit their work to one
 * shared single-thread executor and block until it finishes, so native calls run one at a time on
 * the same "libretro-core" thread, in submission order. A session loads a core and content with
 * load, attaches a surface, then drives emulation with repeated frameBatch calls that push input,
 * run the frame and copy status into a caller array in one task. save, restore and the battery
 * methods move state blobs in and out. Native results come back as raw arrays and flat string
 * lists, which a few methods reshape into JSON for reporting.
 */
package com.lorrorex.games;

/** JNI boundary for the libretro core; every native call runs on a single worker thread. */
public final class LibretroEngine {
    static { System.loadLibrary("lorrorex_libretro"); }
    public static final String VERSION = "bsnes-mercury-79d7f9d-performance-state1";
    /**
     * Shared by every call. With exactly one thread, calls from different Java threads never
     * overlap inside the native code, and each waits its turn in queue order.
     */
    private static final java.util.concurrent.ExecutorService worker =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                    runnable -> new Thread(runnable, "libretro-core"));

    /**
     * Runs the task on the worker and blocks the caller until it returns. Any failure surfaces as
     * IllegalStateException with the cause attached: an exception from the task, an interrupt
     * while waiting, or a rejected submission. It must not be called from code already running on
     * the worker, because get would then wait on a task queued behind itself.
     */
    private static <T> T call(java.util.concurrent.Callable<T> task) {
        try {
            return worker.submit(task).get();
        } catch (Exception exception) {
            throw new IllegalStateException("Falha no motor libretro", exception);
        }
    }

    private static native boolean nativeLoad(
            String system, String core, String assets, String outputName, byte[] object,
            String[] optionKeys, String[] optionValues);
    private static native boolean nativeTouchAnalog(boolean enabled);
    private static native void nativeKeyboard(short[] state);
    private static native boolean nativeSurface(android.view.Surface surface);
    private static native void nativePresentationFilter(int mode);
    private static native void nativePresentationGeometry(int mode);
    private static native long[] nativePresentationMetrics(boolean reset);
    private static native int[] nativePresentationInfo();
    private static native int[] nativeVideoSnapshot();
    private static native int nativeHardwareSmoke();
    private static native void nativeControls(int[] ports, short[] buttons);
    private static native boolean nativeOption(String name, String value);
    private static native int nativeDisks(int operation);
    private static native boolean nativeFullpath(String romPath);
    private static native String nativeDescription(String expected);
    private static native boolean nativeProbe(String expected);
    private static native int nativeFrame(int frames, int[] pixels, short[] samples,
            int reportedWidth, boolean safeAudio, boolean skipPresentation);
    private static native void nativeAudit(boolean enabled);
    private static native void nativeLight(boolean enabled);
    private static native String[] nativeOptions();
    private static native double[] nativeInfo();
    private static native void nativeInfoInto(double[] target);
    private static native byte[] nativeSave(boolean battery);
    private static native boolean nativeRestore(byte[] state, boolean battery);
    private static native byte[] nativeRam();

    public static boolean touchAnalog(boolean enabled) {
        return call(() -> nativeTouchAnalog(enabled));
    }

    public static boolean surface(android.view.Surface surface) {
        return call(() -> nativeSurface(surface));
    }

    public static void presentationFilter(int mode) {
        // Void native calls are wrapped in a Callable that returns a dummy true, so they go
        // through the same blocking path.
        call(() -> {
            nativePresentationFilter(mode);
            return true;
        });
    }

    public static void presentationGeometry(String mode) {
        call(() -> {
            // Maps "fill" to 1, "stretch" to 2 and any other string, null included, to 0.
            nativePresentationGeometry("fill".equals(mode) ? 1 : "stretch".equals(mode) ? 2 : 0);
            return true;
        });
    }

    public static void resetPresentationMetrics() {
        // Passing true makes the native side reset its counters; the returned array is discarded.
        call(() -> nativePresentationMetrics(true));
    }

    public static org.json.JSONObject presentationMetrics() throws org.json.JSONException {
        // The native array holds the swap count, then total and maximum wait in nanoseconds, then
        // histogram bins from index 3 on. An array shorter than three elements throws. Waits are
        // divided by 1,000,000 to give milliseconds, so 2,500,000 becomes 2.5.
        long[] raw = call(() -> nativePresentationMetrics(false));
        org.json.JSONArray histogram = new org.json.JSONArray();
        for (int index = 3; index < raw.length; index++) histogram.put(raw[index]);
        return new org.json.JSONObject()
                .put("swap_count", raw[0])
                .put("swap_wait_ms_total", raw[1] / 1_000_000.0D)
                .put("swap_wait_ms_max", raw[2] / 1_000_000.0D)
                .put("interval_ms_histogram", histogram)
                .put("interval_histogram_last_bin", "100 ms or more")
                .put("meaning", "Successful EGL swap submissions; not proof of TV panel presentation");
    }

    public static int[] presentationInfo() {
        return call(LibretroEngine::nativePresentationInfo);
    }

    public static int[] videoSnapshot() {
        return call(LibretroEngine::nativeVideoSnapshot);
    }

    public static int hardwareSmoke() {
        return call(LibretroEngine::nativeHardwareSmoke);
    }

    public static boolean load(
            String system, String core, String assets, String outputName, byte[] object,
            String[] optionKeys, String[] optionValues) {
        return call(() -> nativeLoad(system, core, assets, outputName, object, optionKeys, optionValues));
    }

    public static void keyboard(short[] state) {
        call(() -> {
            nativeKeyboard(state);
            return true;
        });
    }

    public static void controls(int[] ports, short[] state) {
        call(() -> {
            nativeControls(ports, state);
            return true;
        });
    }

    public static boolean option(String name, String value) {
        return call(() -> nativeOption(name, value));
    }

    public static int disks(int operation) {
        return call(() -> nativeDisks(operation));
    }

    public static boolean fullpath(String romPath) {
        return call(() -> nativeFullpath(romPath));
    }

    public static String description(String contentHash) {
        return call(() -> nativeDescription(contentHash));
    }

    public static boolean probe(String contentHash) {
        return call(() -> nativeProbe(contentHash));
    }

    public static int frame(int timeoutMs, int[] pixels, short[] samples) {
        // Single-frame path without input: passes -1 as the reported width and turns off safe
        // audio and presentation skipping.
        return call(() -> nativeFrame(timeoutMs, pixels, samples, -1, false, false));
    }

    public static int frameBatch(
            int timeoutMs, int[] ports, short[] buttons, short[] keyboard,
            int[] pixels, short[] samples, double[] info, int reportedWidth, boolean safeAudio) {
        return frameBatch(timeoutMs, ports, buttons, keyboard, pixels, samples, info,
                reportedWidth, safeAudio, false);
    }

    public static int frameBatch(
            int timeoutMs, int[] ports, short[] buttons, short[] keyboard,
            int[] pixels, short[] samples, double[] info, int reportedWidth, boolean safeAudio,
            boolean skipPresentation) {
        // Everything runs inside one worker task, so no other engine call can slip in between
        // applying input, running the frame and reading status. nativeInfoInto fills the info
        // array in place, so the caller must allocate it beforehand. The native frame result is
        // returned unchanged.
        return call(() -> {
            // Controller and keyboard input are applied on the core thread before the frame runs.
            // A status-only poll (ports == null) skips both.
            if (ports != null) { nativeControls(ports, buttons); nativeKeyboard(keyboard); }
            int fps = nativeFrame(timeoutMs, pixels, samples, reportedWidth, safeAudio, skipPresentation);
            nativeInfoInto(info);
            return fps;
        });
    }

    public static void audit(boolean enabled) {
        call(() -> {
            nativeAudit(enabled);
            return true;
        });
    }

    public static void light(boolean enabled) {
        call(() -> {
            nativeLight(enabled);
            return true;
        });
    }

    public static org.json.JSONObject options() throws Exception {
        String[] raw = call(LibretroEngine::nativeOptions);
        org.json.JSONObject result = new org.json.JSONObject();
        // The native list is flat, with four strings per option: name, value, allowed values, and
        // "1" when the core queried it. For example ["a","x","x|y","1"] becomes
        // {"a":{"value":"x","allowed":"x|y","queried_by_core":true}}. A length not divisible by
        // four throws, and a repeated name keeps its last group.
        for (int index = 0; index < raw.length; index += 4) {
            result.put(raw[index], new org.json.JSONObject()
                    .put("value", raw[index + 1])
                    .put("allowed", raw[index + 2])
                    .put("queried_by_core", raw[index + 3].equals("1")));
        }
        return result;
    }

    public static double[] info() {
        return call(LibretroEngine::nativeInfo);
    }

    public static byte[] save() {
        // The boolean picks the blob. false means the save state used by save and restore; true
        // means the battery data used by both battery overloads.
        return call(() -> nativeSave(false));
    }

    public static boolean restore(byte[] state) {
        return call(() -> nativeRestore(state, false));
    }

    public static byte[] battery() {
        return call(() -> nativeSave(true));
    }

    public static boolean battery(byte[] state) {
        return call(() -> nativeRestore(state, true));
    }

    public static byte[] ram() {
        return call(LibretroEngine::nativeRam);
    }
}
