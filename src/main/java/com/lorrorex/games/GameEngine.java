/*
 * Wraps one of three native emulators behind a single object: a built-in handheld engine, a
 * built-in SNES engine, or a registry-resolved libretro core, as fixed by kind(). Every native
 * call runs under one static lock. Each load bumps a per-kind epoch, so an instance whose load was
 * followed by a newer load of the same kind gets -1, null, false or no options from every later
 * call. Callers set inputs and flags, call load or loadFile, then call frame repeatedly; frame
 * refreshes the public size, timing and profiling fields.
 */
package com.lorrorex.games;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public final class GameEngine {
    private static final Object LOCK = new Object();
    /**
     * One counter per kind index: 0 handheld, 1 SNES, 2 generic.
     */
    private static final long[] epochs = new long[3];
    public final boolean snes;
    public boolean generic;
    private JSONObject registered;
    private String path;
    private String systemDir;
    private String saveDir;
    private int[] inputPlayers;
    private short[] inputAxes;
    private short[] inputKeyboard;
    private long generation;

    private int kind() { return generic ? 2 : snes ? 1 : 0; }
    /**
     * Zero means this instance never loaded; otherwise it is current only until a later load of
     * the same kind. Example: A loads a generic core (epoch 1), then B does (epoch 2); A's
     * generation 1 no longer matches, so A's frame returns -1.
     */
    private boolean current() { return generation == 0 || generation == epochs[kind()]; }
    public boolean presentationSurface(Surface surface) {
        synchronized (LOCK) { return generic && current() && LibretroEngine.surface(surface); }
    }
    public boolean hasNewVideo = true;
    public boolean directVideo;
    public boolean omitPresentation;
    public boolean lastHostVideoOmitted;
    public int audioBufferPercent = -1;
    public boolean audioUnderrun;
    public boolean adaptiveAudio() { return generic && PerformancePolicy.adaptive(options); }
    public boolean batchDispatch = true;
    public double lastNativeRunNanos, lastNativeCopyNanos;
    public double lastNativeCpuNanos, lastNativeVideoNanos, lastNativeAudioNanos;
    private final double[] frameInfo = new double[12];
    private JSONObject options;
    public JSONObject effectiveOptions() throws Exception {
        // A stale generic instance reports no options rather than another instance's.
        synchronized (LOCK) { return generic ? (current() ? LibretroEngine.options() : new JSONObject()) : new JSONObject().put("api", "fixed native engine; no libretro options"); }
    }
    public boolean touchAnalog(boolean v) {
        synchronized (LOCK) {
            if (!current()) return false;
            return !generic || !registered.optString("id").startsWith("pcsx_rearmed-")
                || LibretroEngine.touchAnalog(v);
        }
    }
    public int width, height; public double fps, sampleRate; public float displayAspect; public int videoRotation;
    public void inputs(int[] players, short[] axes, short[] keyboard) {
        inputPlayers = players; inputAxes = axes; inputKeyboard = keyboard;
    }

    /**
     * These defaults stand until load; SNES load overwrites them from SnesEngine.info, while the
     * handheld engine keeps them, e.g. aspect 160/144 ≈ 1.11.
     */
    public GameEngine(boolean snes) { this.snes = snes; width = snes?256:160; height = snes?224:144;
        fps = snes?60.0988:59.727500569606; sampleRate = snes?32040.5:32768; displayAspect = (float)width/height; }
    /**
     * Only these exact system and engine pairs are built in; any other pair throws, which the
     * context overload uses as its cue to look up a registered core.
     */
    public static GameEngine from(JSONObject game) throws Exception {
        if ("gb".equals(game.getString("system")) && "peanut-gb-d0bcca7".equals(game.getString("engine")))
            return new GameEngine(false);
        if ("snes".equals(game.getString("system")) && "bsnes-mercury-79d7f9d-performance".equals(game.getString("engine")))
            return new GameEngine(true);
        throw new Exception("Motor não disponível nesta versão");
    }
    /**
     * Built-in engines win, and a registry failure propagates. The generic instance keeps snes
     * false, so kind() is 2.
     */
    public static GameEngine from(Context context, JSONObject game, File rom) throws Exception {
        try { return from(game); } catch (Exception builtIn) {
            JSONObject resolved = EngineRegistry.resolve(context, game.getString("engine"));
            GameEngine engine = new GameEngine(false);
            engine.generic = true; engine.registered = resolved;
            engine.options = game.optJSONObject("engine_options"); engine.path = rom.getAbsolutePath();
            engine.systemDir = Packages.child(Packages.directory(context, game.getString("id")), "system").getAbsolutePath();
            File save = new File(SaveFiles.location(context, game.getString("id")).getParentFile(),
                "engines/" + EngineRegistry.saveComponent(resolved.getString("id")));
            save.mkdirs(); engine.saveDir = save.getAbsolutePath();
            return engine;
        }
    }
    /**
     * Empty string means a built-in engine or registered core was found; only the registry failure
     * is logged.
     */
    public static String unavailable(Context context, JSONObject game) {
        try { from(game); return ""; } catch (Exception builtIn) {}
        try { EngineRegistry.resolve(context, game.getString("engine")); return ""; } catch (Exception ignored) {
            Log.w("LorroRex", "Game compatibility unavailable", ignored);
            return "Este jogo não está disponível nesta versão do aplicativo ou neste aparelho.";
        }
    }

    public String label() { return generic ? registered.optString("core") : snes
        ? "Super Nintendo" : "Game Boy"; }
    public String version() {
        if (generic) {
            String opts = "";
            if (options != null && options.length() > 0) {
                try {
                    // Sorted keys keep the options hash stable.
                    TreeMap<String, Object> sorted = new TreeMap<>();
                    Iterator<String> it = options.keys();
                    while (it.hasNext()) {
                        final String k = it.next();
                        // For that one core this option is left out of the hash, so changing it
                        // keeps the same version string.
                        if ("fbalpha2012-0ce3153".equals(registered.optString("id")) &&
                            "lorrorex-cps3-frameskip".equals(k)) continue;
                        sorted.put(k, options.optString(k));
                    }
                    // Values are hashed as strings. Example: core id x with options gives
                    // x-state1-opts- plus the first 12 characters of the digest; if every key was
                    // skipped, no suffix is added.
                    if (!sorted.isEmpty())
                        opts = "-opts-" + Store.sha(new JSONObject(sorted).toString().getBytes("UTF-8")).substring(0, 12);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return registered.optString("id") + "-state1" + opts;
        }
        if (snes) return "bsnes-mercury-79d7f9d-performance-state1";
        return "peanut-d0bcca7-snapshot1";
    }

    /**
     * Cores that take a full path read the content themselves from path, so the file is never read
     * into memory and the 64 MiB limit below does not apply.
     */
    public boolean loadFile(File rom) throws Exception {
        if (generic && LibretroEngine.fullpath(registered.getString("library")))
            return load(new byte[]{0});
        if (rom.length() > 67108864L) throw new Exception(
            "Este motor precisa do conteúdo em memória; limite seguro de 64 MiB neste piloto");
        return load(Store.read(rom));
    }
    public boolean load(byte[] data) {
        synchronized (LOCK) {
        // The epoch moves before the native load, so other instances of this kind turn stale even
        // if this load fails.
        generation = ++epochs[kind()];
        boolean ok; if (generic) {
            List<String> k = new ArrayList<>();
            List<String> v = new ArrayList<>();
            if (options != null) for (Iterator<String> i = options.keys(); i.hasNext(); ) {
                String key = i.next(); k.add(key); v.add(options.optString(key));
            }
            ok = LibretroEngine.load(registered.optString("library"), path, systemDir, saveDir, data,
                k.toArray(new String[0]), v.toArray(new String[0]));
            // Generic info layout: 0 width, 1 height, 2 fps, 3 sample rate, 10 display aspect, 11
            // rotation.
            if (ok) { double[] info = LibretroEngine.info(); width=(int)info[0]; height=(int)info[1];
                fps=info[2]; sampleRate=info[3]; displayAspect=(float)info[10]; videoRotation=(int)info[11]; }
        } else { ok = snes ? SnesEngine.load(data) : Engine.load(data);
        if (ok && snes) { double[] info = SnesEngine.info(); width=(int)info[0]; height=(int)info[1];
            fps=info[2]; sampleRate=info[3]; displayAspect=(float)info[4]; } }
        return ok;
        }
    }
    public int frame(int input, int[] video, short[] audio) {
        synchronized (LOCK) {
        // A stale instance returns -1 without touching native state; otherwise the native frame
        // result is returned unchanged.
        if (!current()) return -1; if (generic) {
            int result; double[] info; int[] players = inputPlayers;
            // Batch mode passes inputs and receives frame info in one native call into the reused
            // frameInfo buffer; the other path sets controls and keyboard first (only when players
            // are set), then calls frame and info separately.
            if (batchDispatch) { result = LibretroEngine.frameBatch(input, players, inputAxes, inputKeyboard, video, audio,
                frameInfo, audioBufferPercent, audioUnderrun, omitPresentation);
                info = frameInfo; } else {
                if (players != null) { LibretroEngine.controls(players, inputAxes); LibretroEngine.keyboard(inputKeyboard); }
                result = LibretroEngine.frame(input, video, audio); info=LibretroEngine.info(); }
            width=(int)info[0]; height=(int)info[1]; fps=info[2]; sampleRate=info[3];
            displayAspect=(float)info[10]; videoRotation=(int)info[11];
            // Index 6, when present, encodes video state. Example: 2 sets hasNewVideo and
            // directVideo; -1 clears hasNewVideo and sets lastHostVideoOmitted; 0 clears all
            // three. A shorter array counts as new video.
            hasNewVideo = info.length < 7 || info[6] > 0;
            directVideo = info.length >= 7 && info[6] == 2;
            lastHostVideoOmitted = info.length >= 7 && info[6] < 0;
            if (info.length >= 6) { lastNativeRunNanos=info[4]; lastNativeCopyNanos=info[5];
                if (info.length >= 10) { lastNativeCpuNanos=info[7]; lastNativeVideoNanos=info[8];
                    lastNativeAudioNanos=info[9]; } }
            return result;
        } if (!snes) return Engine.frame(input, video, audio);
        // SNES gets only inputPlayers[1] as its descriptor, or 0 without inputs. Its layout
        // differs: 4 is aspect, 5 to 9 are timings, and fps and sample rate stay as loaded.
        int descriptor = inputPlayers == null ? 0 : inputPlayers[1], result; double[] info;
        if (batchDispatch) { result = SnesEngine.frameBatch(input, descriptor, video, audio, frameInfo); info = frameInfo; }
        else { result = SnesEngine.frame(input, descriptor, video, audio); info = SnesEngine.info(); }
        width=(int)info[0]; height=(int)info[1]; displayAspect=(float)info[4];
        if (info.length >= 10) { lastNativeRunNanos=info[5]; lastNativeCopyNanos=info[6];
            lastNativeCpuNanos=info[7]; lastNativeVideoNanos=info[8]; lastNativeAudioNanos=info[9]; }
        return result;
        }
    }
    public byte[] save() {
        synchronized (LOCK) {
        // Save, restore and both battery methods report null or false for a stale instance instead
        // of acting on another instance's game.
        return current() ? (generic ? LibretroEngine.save() : snes ? SnesEngine.save() : Engine.save()) : null;
        }
    }
    public boolean restore(byte[] data) {
        synchronized (LOCK) {
        return current() && (generic ? LibretroEngine.restore(data) : snes ? SnesEngine.restore(data) : Engine.restore(data));
        }
    }
    public byte[] battery() {
        synchronized (LOCK) {
        return current() ? (generic ? LibretroEngine.battery() : snes ? SnesEngine.battery() : Engine.battery()) : null;
        }
    }
    public boolean battery(byte[] data) {
        synchronized (LOCK) {
        return current() && (generic ? LibretroEngine.battery(data) : snes ? SnesEngine.battery(data) : Engine.restoreBattery(data));
        }
    }
}
