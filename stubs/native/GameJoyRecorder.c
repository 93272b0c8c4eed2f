/*
 * Stand-in for libGameJoyRecorder, the screen-record SDK's native high-performance recorder, which
 * cannot be had. It has no encoder: nativeStartRecord creates the file at the path and hands back a
 * Surface (on a detached SurfaceTexture) for the virtual display, which nothing reads; stop closes
 * the file. Results go to the listener as onRecord(1, 1002, "") and onRecord(2, 1000, path).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject listener;
static FILE *file;
static char path[4096], root_path[4096], tmp_path[4096];
static int paused;

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    snprintf(out, size, "%s", chars);
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void on_record(JNIEnv *env, int type, int code, const char *message) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID method = (*env)->GetMethodID(env, cls, "onRecord", "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, method, type, code, (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_ScreenRecordMgr_nativeSetListener(JNIEnv *env, jobject self, jobject l) {
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_rallaria_pandora_nsr_ScreenRecordMgr_nativeStartRecord(JNIEnv *env, jobject self, jint width, jint height, jint bitrate, jstring p, jboolean audio) {
    copy_string(env, p, path, sizeof path);
    file = fopen(path, "wb");
    if (file == NULL) {
        on_record(env, 1, -911, "cannot create the file");
        return NULL;
    }
    paused = 0;
    jclass textureClass = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
    jobject texture = (*env)->NewObject(env, textureClass, (*env)->GetMethodID(env, textureClass, "<init>", "(Z)V"), JNI_FALSE);
    jmethodID setSize = (*env)->GetMethodID(env, textureClass, "setDefaultBufferSize", "(II)V");
    (*env)->CallVoidMethod(env, texture, setSize, width, height);
    jclass surfaceClass = (*env)->FindClass(env, "android/view/Surface");
    jobject surface = (*env)->NewObject(env, surfaceClass, (*env)->GetMethodID(env, surfaceClass, "<init>", "(Landroid/graphics/SurfaceTexture;)V"), texture);
    on_record(env, 1, 1002, "");
    return surface;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_ScreenRecordMgr_nativeStopRecord(JNIEnv *env, jobject self) {
    if (file == NULL) return;
    fclose(file);
    file = NULL;
    on_record(env, 2, 1000, path);
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_ScreenRecordMgr_nativePauseRecord(JNIEnv *env, jobject self) {
    paused = 1;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_ScreenRecordMgr_nativeResumeRecord(JNIEnv *env, jobject self) {
    paused = 0;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_util_NDKHelper_nativeSetSystemPath(JNIEnv *env, jobject self, jobject context, jstring root, jstring tmp) {
    copy_string(env, root, root_path, sizeof root_path);
    copy_string(env, tmp, tmp_path, sizeof tmp_path);
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_Logger_nativeLog(JNIEnv *env, jclass cls, jstring message, jint level) {
    char line[4096];
    copy_string(env, message, line, sizeof line);
    fprintf(stderr, "GameJoyRecorder %s: %s\n", level == 1 ? "E" : "D", line);
}
