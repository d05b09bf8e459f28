/*
 * Shared part of the native engine stand-ins (the emulator engines are whole programs, not rebuilt
 * here). A "core" keeps a state seeded from the content's bytes: a frame counter, the last input
 * and an 8 KiB battery RAM that input changes. A frame paints opaque ARGB pixels that depend on the
 * content, the counter and the input, and writes a short stereo tone. Saved states and battery
 * images carry the content's seed, so a blob from another ROM (or a short one) is refused.
 */
#ifndef STUB_CORE_H
#define STUB_CORE_H

#include <jni.h>
#include <stdint.h>
#include <string.h>

#define SRAM_SIZE 8192
#define STATE_SIZE (4 + 4 + 4 + 4 + 4 + SRAM_SIZE)

typedef struct {
    int loaded;
    uint32_t seed, counter, input, kind;
    uint8_t sram[SRAM_SIZE];
} core_t;

static uint32_t core_hash(const uint8_t *bytes, size_t length) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < length; i++) h = (h ^ bytes[i]) * 16777619u;
    return h;
}

static jboolean core_load(JNIEnv *env, core_t *core, jbyteArray content, uint32_t kind) {
    if (content == NULL) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, content);
    if (length <= 0) return JNI_FALSE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, content, NULL);
    memset(core, 0, sizeof *core);
    core->seed = core_hash((const uint8_t *) bytes, (size_t) length);
    core->kind = kind;
    core->loaded = 1;
    (*env)->ReleaseByteArrayElements(env, content, bytes, JNI_ABORT);
    return JNI_TRUE;
}

/* Paints width*height pixels and samples/2 stereo frames; returns the sample count. */
static jint core_frame(JNIEnv *env, core_t *core, uint32_t input, jintArray pixels, int width,
                       int height, jshortArray audio, int samples) {
    if (!core->loaded) return -1;
    core->counter++;
    core->input = input;
    if (input) core->sram[core->counter % SRAM_SIZE] ^= (uint8_t) (input | 1);
    jsize capacity = (*env)->GetArrayLength(env, pixels);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < width * height && i < capacity; i++)
        p[i] = (jint) (0xFF000000u | ((core->seed + core->counter * 2654435761u + input * 40503u
                + (uint32_t) i * 2246822519u) >> 8 & 0xFFFFFFu));
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    jsize room = (*env)->GetArrayLength(env, audio);
    if (samples > room) samples = room & ~1;
    jshort *a = (*env)->GetShortArrayElements(env, audio, NULL);
    int period = 40 + (int) (core->seed % 40);
    for (int i = 0; i < samples; i += 2) {
        jshort level = (i / 2 + core->counter) % period < period / 2 ? 3000 : -3000;
        a[i] = level;
        a[i + 1] = level;
    }
    (*env)->ReleaseShortArrayElements(env, audio, a, 0);
    return samples;
}

static void put32(uint8_t *out, uint32_t value) { memcpy(out, &value, 4); }
static uint32_t get32(const uint8_t *in) { uint32_t value; memcpy(&value, in, 4); return value; }

static jbyteArray core_save(JNIEnv *env, core_t *core, int battery) {
    if (!core->loaded) return NULL;
    uint8_t blob[STATE_SIZE];
    put32(blob, battery ? 0x4258524cu : 0x5358524cu); /* "LRXB" / "LRXS" */
    put32(blob + 4, core->kind);
    put32(blob + 8, core->seed);
    put32(blob + 12, core->counter);
    put32(blob + 16, core->input);
    memcpy(blob + 20, core->sram, SRAM_SIZE);
    jbyteArray out = (*env)->NewByteArray(env, STATE_SIZE);
    (*env)->SetByteArrayRegion(env, out, 0, STATE_SIZE, (const jbyte *) blob);
    return out;
}

static jboolean core_restore(JNIEnv *env, core_t *core, jbyteArray data, int battery) {
    if (!core->loaded || data == NULL || (*env)->GetArrayLength(env, data) != STATE_SIZE) return JNI_FALSE;
    uint8_t blob[STATE_SIZE];
    (*env)->GetByteArrayRegion(env, data, 0, STATE_SIZE, (jbyte *) blob);
    if (get32(blob) != (battery ? 0x4258524cu : 0x5358524cu) || get32(blob + 4) != core->kind
            || get32(blob + 8) != core->seed) return JNI_FALSE;
    if (!battery) {
        core->counter = get32(blob + 12);
        core->input = get32(blob + 16);
    }
    memcpy(core->sram, blob + 20, SRAM_SIZE);
    return JNI_TRUE;
}

#endif
