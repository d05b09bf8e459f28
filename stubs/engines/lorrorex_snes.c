/*
 * Stand-in for the native SNES engine (liblorrorex_snes; the real engine is not rebuilt here):
 * the natives of com.lorrorex.games.SnesEngine that the app calls, over the shared stand-in core.
 * 256x224 pixels, 60.0988 fps, 32040.5 Hz stereo; players 1 and 2 both drive the frame.
 */
#include "stub_core.h"

static core_t snes;

static void info(double *out) {
    double values[10] = {256, 224, 60.0988, 32040.5, 256.0 / 224.0, 1000, 100, 800, 100, 50};
    memcpy(out, values, sizeof values);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_SnesEngine_nativeLoad(JNIEnv *env, jclass type, jbyteArray rom) {
    return core_load(env, &snes, rom, 1);
}

JNIEXPORT jint JNICALL Java_com_lorrorex_games_SnesEngine_nativeFrame(JNIEnv *env, jclass type, jint port,
        jint buttons, jintArray pixels, jshortArray audio) {
    return core_frame(env, &snes, (uint32_t) port | (uint32_t) buttons << 20, pixels, 256, 224, audio, 1066);
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_SnesEngine_nativeAudit(JNIEnv *env, jclass type, jboolean enabled) {}

JNIEXPORT jdoubleArray JNICALL Java_com_lorrorex_games_SnesEngine_nativeInfo(JNIEnv *env, jclass type) {
    double values[10];
    info(values);
    jdoubleArray out = (*env)->NewDoubleArray(env, 10);
    (*env)->SetDoubleArrayRegion(env, out, 0, 10, values);
    return out;
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_SnesEngine_nativeInfoInto(JNIEnv *env, jclass type, jdoubleArray target) {
    double values[10];
    info(values);
    jsize length = (*env)->GetArrayLength(env, target);
    (*env)->SetDoubleArrayRegion(env, target, 0, length < 10 ? length : 10, values);
}

JNIEXPORT jbyteArray JNICALL Java_com_lorrorex_games_SnesEngine_nativeSave(JNIEnv *env, jclass type, jboolean battery) {
    return core_save(env, &snes, battery);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_SnesEngine_nativeRestore(JNIEnv *env, jclass type,
        jbyteArray data, jboolean battery) {
    return core_restore(env, &snes, data, battery);
}
