/*
 * Collects timing statistics for an emulation loop into fixed-size arrays that stop growing once
 * full: stage durations through add, audio write outcomes through write, a strided per-frame trace
 * through frame, and audio track samples through sample. Timestamps are stored relative to base,
 * taken at construction. json renders everything as one report with medians, 95th percentiles and
 * maxima. cpuBase is read on the constructing thread, so thread CPU figures only make sense when
 * sample and json run on that same thread.
 */
package com.lorrorex.games;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Debug;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FrameAudit {
    static final int SAMPLES = 8192;
    static final int TRACE_MAX = 512;
    static final String[] NAMES = {
            "step", "core_jni_inclusive", "presentation_submit",
            "pcm_statistics", "audio_write", "pacing_wait", "access_check"
    };
    /**
     * One row per NAMES stage; only the first SAMPLES durations of each stage are kept for
     * percentiles, while sums and counts keep growing past that.
     */
    final long[][] times = new long[NAMES.length][SAMPLES];
    final long[] sums = new long[NAMES.length];
    final long[] counts = new long[NAMES.length];
    long writes;
    long partials;
    long errors;
    long writeMax;
    long lastDelivery;
    long gapMax;
    final long[][] trace = new long[TRACE_MAX][12];
    int traceCount;
    static final int FRAME_SAMPLE_STRIDE = 8;
    static final int FRAME_TRACE_MAX = 1024;
    final long[][] framesTrace = new long[FRAME_TRACE_MAX][8];
    int framesTraceCount;
    long frameTraceSequence;
    long base = System.nanoTime();
    long cpuBase = Debug.threadCpuTimeNanos();
    final AudioTimestamp timestamp = new AudioTimestamp();
    /**
     * -1 means no head position has been seen yet; headEpoch is added to the raw position so wraps
     * of the 32-bit counter do not read as drops.
     */
    long lastHead = -1;
    long headEpoch;
    long headResets;

    void frame(long step, long jni, long submit, long access,
               long pacing, boolean sentinel, boolean presentation) {
        // Records only every eighth call, starting with the first, until FRAME_TRACE_MAX rows
        // exist; the counter is incremented before it is stored, so calls 0, 8 and 16 are written
        // with sequence 1, 9 and 17.
        if ((frameTraceSequence++ % FRAME_SAMPLE_STRIDE) != 0
                || framesTraceCount >= framesTrace.length) return;
        long[] row = framesTrace[framesTraceCount++];
        row[0] = frameTraceSequence;
        // Callers pass System.nanoTime values, and each is stored as an offset from base.
        row[1] = step - base;
        row[2] = jni - base;
        row[3] = submit - base;
        row[4] = access - base;
        row[5] = pacing - base;
        row[6] = sentinel ? 1 : 0;
        row[7] = presentation ? 1 : 0;
    }

    void add(int stage, long elapsed) {
        // count is the value before the increment and doubles as the slot index; the 8193rd call
        // has count 8192, so it is summed but not stored.
        long count = counts[stage]++;
        sums[stage] += elapsed;
        if (count < SAMPLES) times[stage][(int) count] = elapsed;
    }

    void write(int request, int written, long elapsed) {
        writes++;
        // A positive count below the request is a partial write; zero or a negative result counts
        // as an error and not as partial.
        if (written < request && written > 0) partials++;
        if (written <= 0) errors++;
        writeMax = Math.max(writeMax, elapsed);
        long now = System.nanoTime();
        // The gap is measured between successive write calls; the first call only sets
        // lastDelivery.
        if (lastDelivery > 0) gapMax = Math.max(gapMax, now - lastDelivery);
        lastDelivery = now;
    }

    void sample(AudioTrack track, long steps, long produced, long accepted,
                long position, int rate) {
        if (lastHead >= 0 && position < lastHead) {
            /* A posição do AudioTrack é um contador de 32 bits. Uma queda da
               faixa alta (0xF…) para a baixa (0x0…) é uma volta do contador;
               qualquer outra queda é tratada como zeramento da fila. */
            if (lastHead > 0xF0000000L && position < 0x10000000L) {
                // Example: lastHead 0xFFFFFF00 followed by position 0x100 adds 2^32, so the traced
                // head becomes 0x100000100 instead of going backwards.
                headEpoch += 1L << 32;
            } else {
                headResets++;
                headEpoch = 0;
            }
        }
        lastHead = position;
        // Head tracking runs before the trace-full check, so wrap and reset handling continues
        // after the trace stops growing.
        if (traceCount >= trace.length) return;
        // When getTimestamp fails, columns 8 and 9 hold -1.
        boolean hasStamp = track.getTimestamp(timestamp);
        long[] row = trace[traceCount++];
        row[0] = System.nanoTime() - base;
        row[1] = steps;
        row[2] = produced;
        row[3] = accepted;
        row[4] = headEpoch + position;
        row[5] = rate;
        row[6] = track.getUnderrunCount();
        row[7] = Debug.threadCpuTimeNanos() - cpuBase;
        row[8] = hasStamp ? timestamp.framePosition : -1;
        row[9] = hasStamp ? timestamp.nanoTime : -1;
        row[10] = track.getPlayState();
        row[11] = track.getBufferSizeInFrames();
    }

    JSONObject json() throws JSONException {
        var result = new JSONObject()
                .put("scope", "validation only; elapsed stages non-overlapping except step inclusive; native_run is subset of core_jni and includes native video conversion; submit includes bitmap lock but not UI draw")
                .put("thread_cpu_ms",
                        (Debug.threadCpuTimeNanos() - cpuBase) / 1_000_000D);
        for (int i = 0; i < NAMES.length; i++) {
            // Percentiles use only the retained samples, the first SAMPLES of each stage, while
            // count and total_ms cover every call.
            int n = (int) Math.min(SAMPLES, counts[i]);
            long[] sorted = Arrays.copyOf(times[i], n);
            Arrays.sort(sorted);
            // With n = 100 samples the median is index 50 and p95 is index (int)(99 × 0.95) = 94;
            // a stage with no calls reports 0 for all three.
            result.put(NAMES[i], new JSONObject()
                    .put("count", counts[i])
                    .put("total_ms", sums[i] / 1_000_000D)
                    .put("sample_count", n)
                    .put("median_ms", n == 0 ? 0 : sorted[n / 2] / 1_000_000D)
                    .put("p95_ms", n == 0 ? 0 : sorted[(int) ((n - 1) * .95)]
                            / 1_000_000D)
                    .put("max_ms", n == 0 ? 0 : sorted[n - 1] / 1_000_000D));
        }
        var tr = new JSONArray();
        for (int i = 0; i < traceCount; i++) {
            var row = new JSONArray();
            for (long value : trace[i]) row.put(value);
            tr.put(row);
        }
        var frameTrace = new JSONArray();
        for (int i = 0; i < framesTraceCount; i++) {
            var row = new JSONArray();
            for (long value : framesTrace[i]) row.put(value);
            frameTrace.put(row);
        }
        // The column strings give the order of the values in each row written by frame and sample.
        return result
                .put("frame_trace_columns",
                        "step_seq,step_start_ns,core_call_ns,core_return_ns,submit_return_ns,audio_return_ns,host_omitted,new_video")
                .put("frame_trace", frameTrace)
                .put("writes", writes).put("partial_writes", partials)
                .put("write_errors", errors)
                .put("write_max_ms", writeMax / 1_000_000D)
                .put("delivery_gap_max_ms", gapMax / 1_000_000D)
                .put("head_resets", headResets)
                .put("trace_columns", "elapsed_ns,steps,produced_s16_values,accepted_s16_values,head_frames,rate,underrun_count,thread_cpu_ns,timestamp_frames,timestamp_ns,play_state,capacity_frames")
                .put("trace", tr);
    }
}
