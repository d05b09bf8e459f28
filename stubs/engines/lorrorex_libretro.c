/*
 * Stand-in for the native libretro host (liblorrorex_libretro; the real host and its cores are
 * not rebuilt here): the natives of com.lorrorex.games.LibretroEngine that the app calls, over the
 * shared stand-in core. 320x240 pixels, 60 fps, 48000 Hz stereo. Input arrives through
 * nativeControls (port 1's buttons and axes); the content comes as bytes (nativeFullpath declines).
 */
#include "stub_core.h"

static core_t retro;
static uint32_t buttons, axes;
static int light;

static void info(double *out) {
    double values[12] = {320, 240, 60.0, 48000.0, 1000, 100, 1, 800, 100, 50, 4.0 / 3.0, 0};
    memcpy(out, values, sizeof values);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_LibretroEngine_nativeFullpath(JNIEnv *env, jclass type, jstring library) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_LibretroEngine_nativeLoad(JNIEnv *env, jclass type, jstring library,
        jstring rom, jstring system, jstring saves, jbyteArray content, jobjectArray keys, jobjectArray values) {
    buttons = axes = 0;
    return core_load(env, &retro, content, 2);
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativeControls(JNIEnv *env, jclass type,
        jintArray ports, jshortArray analog) {
    jint first = 0;
    (*env)->GetIntArrayRegion(env, ports, 0, 1, &first);
    jshort stick[2] = {0, 0};
    if ((*env)->GetArrayLength(env, analog) >= 2) (*env)->GetShortArrayRegion(env, analog, 0, 2, stick);
    buttons = (uint32_t) first;
    axes = (uint32_t) (uint16_t) stick[0] << 16 | (uint16_t) stick[1];
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativeKeyboard(JNIEnv *env, jclass type, jshortArray state) {}

JNIEXPORT jint JNICALL Java_com_lorrorex_games_LibretroEngine_nativeFrame(JNIEnv *env, jclass type, jint frames,
        jintArray pixels, jshortArray samples, jint reportedWidth, jboolean safeAudio, jboolean skip) {
    return core_frame(env, &retro, buttons ^ axes, pixels, 320, 240, samples, 1600);
}

JNIEXPORT jdoubleArray JNICALL Java_com_lorrorex_games_LibretroEngine_nativeInfo(JNIEnv *env, jclass type) {
    double values[12];
    info(values);
    jdoubleArray out = (*env)->NewDoubleArray(env, 12);
    (*env)->SetDoubleArrayRegion(env, out, 0, 12, values);
    return out;
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativeInfoInto(JNIEnv *env, jclass type, jdoubleArray target) {
    double values[12];
    info(values);
    jsize length = (*env)->GetArrayLength(env, target);
    (*env)->SetDoubleArrayRegion(env, target, 0, length < 12 ? length : 12, values);
}

JNIEXPORT jobjectArray JNICALL Java_com_lorrorex_games_LibretroEngine_nativeOptions(JNIEnv *env, jclass type) {
    const char *option[4] = {"lorrorex_stub_palette", light ? "light" : "full", "full|light", "1"};
    jobjectArray out = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 4; i++) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, option[i]));
    return out;
}

JNIEXPORT jlongArray JNICALL Java_com_lorrorex_games_LibretroEngine_nativePresentationMetrics(JNIEnv *env, jclass type, jboolean reset) {
    jlong values[3] = {retro.counter, 0, 0};
    jlongArray out = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, out, 0, 3, values);
    return out;
}

JNIEXPORT jintArray JNICALL Java_com_lorrorex_games_LibretroEngine_nativePresentationInfo(JNIEnv *env, jclass type) {
    jint values[4] = {0, 0, 1, 1};
    jintArray out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, values);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_LibretroEngine_nativeSurface(JNIEnv *env, jclass type, jobject surface) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativePresentationFilter(JNIEnv *env, jclass type, jint mode) {}
JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativePresentationGeometry(JNIEnv *env, jclass type, jint mode) {}
JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativeAudit(JNIEnv *env, jclass type, jboolean enabled) {}

JNIEXPORT void JNICALL Java_com_lorrorex_games_LibretroEngine_nativeLight(JNIEnv *env, jclass type, jboolean enabled) {
    light = enabled;
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_LibretroEngine_nativeTouchAnalog(JNIEnv *env, jclass type, jboolean enabled) {
    return enabled;
}

JNIEXPORT jint JNICALL Java_com_lorrorex_games_LibretroEngine_nativeDisks(JNIEnv *env, jclass type, jint operation) {
    return operation < 0 ? 1 : operation == 0 ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_lorrorex_games_LibretroEngine_nativeSave(JNIEnv *env, jclass type, jboolean battery) {
    return core_save(env, &retro, battery);
}

JNIEXPORT jboolean JNICALL Java_com_lorrorex_games_LibretroEngine_nativeRestore(JNIEnv *env, jclass type,
        jbyteArray data, jboolean battery) {
    return core_restore(env, &retro, data, battery);
}
