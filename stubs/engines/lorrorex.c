/*
 * Stand-in for the native Game Boy engine (liblorrorex; the real engine is not rebuilt here):
 * the six natives of com.lorrorex.games.Engine over the shared stand-in core. 160x144 pixels,
 * 32768 Hz stereo.
 */
#include "stub_core.h"

static core_t gb;

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_Engine_load(JNIEnv *env, jclass type, jbyteArray rom) {
    return core_load(env, &gb, rom, 0);
}

JNIEXPORT jint JNICALL Java_com_lorrorex_games_Engine_frame(JNIEnv *env, jclass type, jint keys,
                                                            jintArray pixels, jshortArray audio) {
    return core_frame(env, &gb, (uint32_t) keys, pixels, 160, 144, audio, 1096);
}

JNIEXPORT jbyteArray JNICALL Java_com_lorrorex_games_Engine_save(JNIEnv *env, jclass type) {
    return core_save(env, &gb, 0);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_Engine_restore(JNIEnv *env, jclass type, jbyteArray state) {
    return core_restore(env, &gb, state, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_lorrorex_games_Engine_battery(JNIEnv *env, jclass type) {
    return core_save(env, &gb, 1);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_Engine_restoreBattery(JNIEnv *env, jclass type, jbyteArray data) {
    return core_restore(env, &gb, data, 1);
}
