/*
 * Accumulates, per playback phase, the elapsed monotonic time and the growth of a cumulative
 * counter read from an audio source, and reports both as JSON with a per-minute rate.
 */
package com.lorrorex.games;

import org.json.JSONException;
import org.json.JSONObject;

final class AudioMetrics {
    static final int WARMUP = 0, PLAY = 1, SAVE = 2, EXIT = 3;
    final long[] nanos = new long[4], underruns = new long[4];
    private long at;
    private int count, phase;
    private Object track;
    int generations, resets;

    void sample(Object source, int frames, long now, int nextPhase) {
        if (source == null) return;
        // A new source object starts a fresh baseline and adds nothing, since its counter is
        // unrelated to the old one.
        if (track != source) { track = source; at = now; count = frames; phase = nextPhase; generations++; return; }
        // A counter that went down is taken as restarted from zero, so its whole new value counts:
        // 5 then 3 adds 3.
        long delta = frames >= count ? (long) frames - count : Math.max(0, frames);
        if (frames < count) resets++;
        // Time and counts since the last sample go to the phase that was current then; nextPhase
        // applies from now on.
        nanos[phase] += Math.max(0, now - at); underruns[phase] += delta; at = now; count = frames; phase = nextPhase;
    }
    /**
     * EXIT is left out of the active totals.
     */
    long activeCount() { return underruns[WARMUP] + underruns[PLAY] + underruns[SAVE]; }
    long activeNanos() { return nanos[WARMUP] + nanos[PLAY] + nanos[SAVE]; }
    JSONObject json() throws JSONException {
        JSONObject out = new JSONObject().put("clock", "monotonic").put("track_generations", generations).put("counter_resets", resets).put("channels", 2).put("format", "PCM_S16").put("warmup_definition", "first 5 seconds after AudioTrack.play; not a gameplay scene detector");
        String[] names = {"warmup", "play", "save_capture", "exit_flush"};
        // Rate is underruns times 60 s divided by elapsed time, e.g. 3 in 30 s gives 6.0; a phase
        // with no time gives null.
        for (int i = 0; i < 4; i++) out.put(names[i], new JSONObject().put("seconds", nanos[i] / 1_000_000_000d).put("underruns", underruns[i]).put("underruns_per_minute", nanos[i] > 0 ? underruns[i] * 60_000_000_000d / nanos[i] : JSONObject.NULL));
        return out;
    }
}
