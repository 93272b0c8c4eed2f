/*
 * Stand-in for libMMCodecSdk, the screen-record SDK's native codec library, which cannot be had.
 * It cuts and joins mp4 files with the platform's MediaExtractor and MediaMuxer (through JNI):
 * samples are copied as they are, from the sync frame at or before each span's start, so the
 * spans really written are reported back. Sample times are divided by the clip's speed. A
 * background-music file (srcAudioFilePath) is not mixed in: the source's own audio is kept.
 * It also holds IRecorderProtocol.VideoMergeNdk and ScreenRecordAssistant.nativeOnRecordResult,
 * whose library the repo does not name, and decodes the recorder's background music (AudioDecode).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_US 33333 /* gap left after a joined piece: one frame at 30 fps */

static jobject callback;
static jint log_level;
static jboolean wwise_listener, variable_recording;

typedef struct {
    JNIEnv *env;
    jobject muxer, buffer, info;
    jint track[2]; /* muxer track of the video and of the audio, -1 if none */
    int64_t offset; /* output time at which the next piece starts, in us */
} Output;

static jboolean failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return JNI_FALSE;
    (*env)->ExceptionClear(env);
    return JNI_TRUE;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jobject create(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, name);
    va_list args;
    va_start(args, sig);
    jobject obj = cls ? (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), args) : NULL;
    va_end(args);
    if (failed(env)) obj = NULL;
    return obj;
}

#define CALL(type, obj, name, sig, ...) (*env)->Call##type##Method(env, obj, method(env, obj, name, sig), ##__VA_ARGS__)

/* 0 for a video track, 1 for an audio track, -1 for any other. */
static int kind(JNIEnv *env, jobject extractor, jint index) {
    jobject format = CALL(Object, extractor, "getTrackFormat", "(I)Landroid/media/MediaFormat;", index);
    jstring key = (*env)->NewStringUTF(env, "mime");
    jstring mime = CALL(Object, format, "getString", "(Ljava/lang/String;)Ljava/lang/String;", key);
    int k = -1;
    if (mime != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, mime, NULL);
        k = strncmp(s, "video/", 6) == 0 ? 0 : strncmp(s, "audio/", 6) == 0 ? 1 : -1;
        (*env)->ReleaseStringUTFChars(env, mime, s);
        (*env)->DeleteLocalRef(env, mime);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, format);
    return k;
}

static jobject open_extractor(JNIEnv *env, jstring path) {
    jobject extractor = create(env, "android/media/MediaExtractor", "()V");
    if (extractor == NULL) return NULL;
    CALL(Void, extractor, "setDataSource", "(Ljava/lang/String;)V", path);
    if (failed(env)) return NULL;
    return extractor;
}

/* Opens the muxer at dest with the first video and the first audio track of src. */
static jboolean open_output(Output *out, JNIEnv *env, jstring src, jstring dest) {
    memset(out, 0, sizeof(*out));
    out->env = env;
    out->track[0] = out->track[1] = -1;
    jobject extractor = open_extractor(env, src);
    out->muxer = create(env, "android/media/MediaMuxer", "(Ljava/lang/String;I)V", dest, 0);
    if (extractor == NULL || out->muxer == NULL) return JNI_FALSE;
    jint count = CALL(Int, extractor, "getTrackCount", "()I");
    for (jint i = 0; i < count; i++) {
        int k = kind(env, extractor, i);
        if (k >= 0 && out->track[k] < 0) {
            jobject format = CALL(Object, extractor, "getTrackFormat", "(I)Landroid/media/MediaFormat;", i);
            out->track[k] = CALL(Int, out->muxer, "addTrack", "(Landroid/media/MediaFormat;)I", format);
            if (failed(env)) return JNI_FALSE;
        }
    }
    CALL(Void, extractor, "release", "()V");
    if (out->track[0] < 0 && out->track[1] < 0) return JNI_FALSE;
    CALL(Void, out->muxer, "start", "()V");
    if (failed(env)) return JNI_FALSE;
    jclass bytes = (*env)->FindClass(env, "java/nio/ByteBuffer");
    out->buffer = (*env)->CallStaticObjectMethod(env, bytes, (*env)->GetStaticMethodID(env, bytes, "allocate", "(I)Ljava/nio/ByteBuffer;"), 1 << 20);
    out->info = create(env, "android/media/MediaCodec$BufferInfo", "()V");
    return !failed(env);
}

static jboolean close_output(Output *out) {
    JNIEnv *env = out->env;
    if (out->muxer == NULL) return JNI_FALSE;
    CALL(Void, out->muxer, "stop", "()V");
    jboolean ok = !failed(env);
    CALL(Void, out->muxer, "release", "()V");
    return ok && !failed(env);
}

/*
 * Appends the samples of path between startUs and endUs (endUs < 0: to the end) to the output,
 * video first. *first and *last get the source times of the first and last video samples (of
 * the audio when there is no video). Returns JNI_FALSE when the file cannot be read or written.
 */
static jboolean append(Output *out, jstring path, int64_t startUs, int64_t endUs, float speed, int64_t *first, int64_t *last) {
    JNIEnv *env = out->env;
    jobject extractor = open_extractor(env, path);
    if (extractor == NULL) return JNI_FALSE;
    jint count = CALL(Int, extractor, "getTrackCount", "()I");
    int64_t base = -1, end = out->offset;
    jboolean ok = JNI_TRUE;
    for (int pass = 0; pass < 2 && ok; pass++) {
        jint i = 0;
        while (i < count && kind(env, extractor, i) != pass) i++;
        if (out->track[pass] < 0 || i == count) continue;
        CALL(Void, extractor, "selectTrack", "(I)V", i);
        CALL(Void, extractor, "seekTo", "(JI)V", (jlong) startUs, 0 /* SEEK_TO_PREVIOUS_SYNC */);
        for (;;) {
            (*env)->DeleteLocalRef(env, CALL(Object, out->buffer, "clear", "()Ljava/nio/Buffer;"));
            jint size = CALL(Int, extractor, "readSampleData", "(Ljava/nio/ByteBuffer;I)I", out->buffer, 0);
            if ((ok = !failed(env)) == JNI_FALSE || size < 0) break;
            int64_t t = CALL(Long, extractor, "getSampleTime", "()J");
            if (endUs >= 0 && t > endUs) break;
            if (base < 0) {
                base = t;
                *first = *last = t;
            }
            if (t >= base) {
                if (pass == 0 || out->track[0] < 0) *last = t;
                int64_t pts = out->offset + (int64_t) ((t - base) / speed);
                if (pts > end) end = pts;
                jint flags = CALL(Int, extractor, "getSampleFlags", "()I");
                CALL(Void, out->info, "set", "(IIJI)V", 0, size, (jlong) pts, flags);
                CALL(Void, out->muxer, "writeSampleData", "(ILjava/nio/ByteBuffer;Landroid/media/MediaCodec$BufferInfo;)V",
                     out->track[pass], out->buffer, out->info);
                if ((ok = !failed(env)) == JNI_FALSE) break;
            }
            CALL(Boolean, extractor, "advance", "()Z");
        }
        CALL(Void, extractor, "unselectTrack", "(I)V", i);
    }
    CALL(Void, extractor, "release", "()V");
    out->offset = end + FRAME_US;
    return !failed(env) && ok;
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject value = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jlong value = (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static jboolean present(JNIEnv *env, jstring s) {
    return s != NULL && (*env)->GetStringUTFLength(env, s) > 0;
}

/* Appends a whole header or tail video, if one is given. */
static jboolean append_whole(Output *out, jstring path) {
    int64_t first, last;
    return !present(out->env, path) || append(out, path, 0, -1, 1.0f, &first, &last);
}

/*
 * Each VideoCutAudioInfo's spans of srcVideoPath (null spans skipped) go, one after another and
 * between its header and tail videos, into its destVideoPath. On success the callback gets
 * onVideoTime with the spans written, in ms, then onStatus(0, speed in percent); on failure
 * onStatus(-1, ...). Returns the same code.
 */
JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_VideoCutMerge(JNIEnv *env, jobject self, jobjectArray videos) {
    jsize n = videos ? (*env)->GetArrayLength(env, videos) : 0;
    jclass longs = (*env)->FindClass(env, "[J");
    jobjectArray starts = (*env)->NewObjectArray(env, n, longs, NULL);
    jobjectArray ends = (*env)->NewObjectArray(env, n, longs, NULL);
    jint code = n > 0 ? 0 : -1;
    float speed = 1.0f;
    for (jsize k = 0; k < n && code == 0; k++) {
        jobject video = (*env)->GetObjectArrayElement(env, videos, k);
        jclass cls = (*env)->GetObjectClass(env, video);
        speed = (*env)->GetFloatField(env, video, (*env)->GetFieldID(env, cls, "speed", "F"));
        if (speed <= 0) speed = 1.0f;
        jstring src = field(env, video, "srcVideoPath", "Ljava/lang/String;");
        jobjectArray spans = field(env, video, "timestamps", "[Lcom/rallaria/pandora/srp/sdk/Timestamp;");
        jsize m = spans ? (*env)->GetArrayLength(env, spans) : 0;
        jlong start[m + 1], end[m + 1];
        Output out = {env, NULL};
        jboolean ok = m > 0 && open_output(&out, env, src, field(env, video, "destVideoPath", "Ljava/lang/String;"))
                && append_whole(&out, field(env, video, "headerVideoPath", "Ljava/lang/String;"));
        for (jsize i = 0; i < m && ok; i++) {
            jobject span = (*env)->GetObjectArrayElement(env, spans, i);
            start[i] = end[i] = 0;
            if (span == NULL) continue;
            int64_t first = 0, last = 0;
            ok = append(&out, src, long_field(env, span, "startTime") * 1000, long_field(env, span, "endTime") * 1000, speed, &first, &last);
            start[i] = first / 1000;
            end[i] = last / 1000;
        }
        ok = ok && append_whole(&out, field(env, video, "tailVideoPath", "Ljava/lang/String;"));
        ok = close_output(&out) && ok;
        if (!ok) {
            code = -1;
            break;
        }
        jlongArray row = (*env)->NewLongArray(env, m);
        (*env)->SetLongArrayRegion(env, row, 0, m, start);
        (*env)->SetObjectArrayElement(env, starts, k, row);
        row = (*env)->NewLongArray(env, m);
        (*env)->SetLongArrayRegion(env, row, 0, m, end);
        (*env)->SetObjectArrayElement(env, ends, k, row);
    }
    if (callback == NULL) return code;
    if (code == 0) {
        CALL(Void, callback, "onVideoTime", "([[J[[J[Lcom/rallaria/pandora/srp/sdk/VideoCutAudioInfo;)V", starts, ends, videos);
        failed(env);
    }
    CALL(Void, callback, "onStatus", "(II[Lcom/rallaria/pandora/srp/sdk/VideoCutAudioInfo;)V", code, (jint) (speed * 100 + 0.5f), videos);
    failed(env);
    return code;
}

/* dest = header (if given) + src + tail (if given); the result goes to dispatchResult(eventId, 0 or -1, ...). */
JNIEXPORT void JNICALL Java_com_rallaria_pandora_nsr_IRecorderProtocol_VideoMergeNdk(JNIEnv *env, jobject self, jint eventId, jstring src, jstring dest, jstring header, jstring tail) {
    Output out = {env, NULL};
    int64_t first, last;
    jboolean ok = open_output(&out, env, src, dest) && append_whole(&out, header)
            && append(&out, src, 0, -1, 1.0f, &first, &last) && append_whole(&out, tail);
    ok = close_output(&out) && ok;
    jstring message = ok ? dest : (*env)->NewStringUTF(env, "video merge failed");
    CALL(Void, self, "dispatchResult", "(IILjava/lang/String;)V", eventId, ok ? 0 : -1, message);
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_SetCallback(JNIEnv *env, jobject self, jclass cls, jobject cb) {
    if (callback != NULL) (*env)->DeleteGlobalRef(env, callback);
    callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_SetLogLevel(JNIEnv *env, jobject self, jint level) {
    log_level = level;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_SetWwiseListenerStatus(JNIEnv *env, jobject self, jboolean enable) {
    wwise_listener = enable;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_EnableVariableIsRecording(JNIEnv *env, jobject self, jboolean enable) {
    variable_recording = enable;
}

/* The engine's result function at fp gets (eventId, code, payload as UTF-8). */
JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_ScreenRecordAssistant_nativeOnRecordResult(JNIEnv *env, jclass cls, jint eventId, jint code, jstring payload, jlong fp) {
    const char *s = payload ? (*env)->GetStringUTFChars(env, payload, NULL) : "";
    ((void (*)(int, int, const char *)) (intptr_t) fp)(eventId, code, s);
    if (payload) (*env)->ReleaseStringUTFChars(env, payload, s);
}

/*
 * The game's Wwise mix, read by WwiseAudioSource. The stand-in has no game engine, so the mix it
 * delivers is silence: 16-bit stereo at 48 kHz, 1024 samples a frame, as much as is due by the
 * clock since StartRecord.
 */
#include <time.h>

#define MIX_RATE 48000
#define MIX_CHANNELS 2
#define MIX_FRAME 1024

static int64_t mix_start_us = -1, mix_delivered;

static int64_t now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

JNIEXPORT jintArray JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_GetAudioConfig(JNIEnv *env, jobject self) {
    jint config[2] = {MIX_RATE, MIX_CHANNELS};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, config);
    return result;
}

JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_GetAudioSamplesPerFrame(JNIEnv *env, jobject self) {
    return MIX_FRAME;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_StartRecord(JNIEnv *env, jobject self) {
    mix_start_us = now_us();
    mix_delivered = 0;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_StopRecord(JNIEnv *env, jobject self) {
    mix_start_us = -1;
}

/* Writes the mix due now into the direct buffer from offsetInShorts on; returns the byte count. */
JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_ReadAudioData(JNIEnv *env, jobject self, jobject buffer, jint offsetInShorts) {
    char *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong room = (*env)->GetDirectBufferCapacity(env, buffer) - 2 * (jlong) offsetInShorts;
    if (mix_start_us < 0 || data == NULL || room <= 0) return 0;
    int64_t due = (now_us() - mix_start_us) * MIX_RATE / 1000000 * MIX_CHANNELS * 2 - mix_delivered;
    int64_t n = due < room ? due : room;
    n -= n % (MIX_CHANNELS * 2);
    if (n <= 0) return 0;
    memset(data + 2 * offsetInShorts, 0, (size_t) n);
    mix_delivered += n;
    return (jint) n;
}

static jint integer(JNIEnv *env, jobject format, const char *name) {
    jstring key = (*env)->NewStringUTF(env, name);
    jint value = CALL(Int, format, "getInteger", "(Ljava/lang/String;)I", key);
    (*env)->DeleteLocalRef(env, key);
    return value;
}

/*
 * Decodes the asset's first audio track with the platform's MediaExtractor and MediaCodec into
 * 16-bit PCM at sampleRate (linear resampling, the asset's channels kept), written where
 * MediaAudioEncoder reads it: getDir("VRecorder")/BGM<n>-<%5d rate>.pcm.
 */
JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_AudioDecode(JNIEnv *env, jobject self, jobject assets, jstring asset, jint sampleRate) {
    jobject afd = CALL(Object, assets, "openFd", "(Ljava/lang/String;)Landroid/content/res/AssetFileDescriptor;", asset);
    jobject extractor = failed(env) || sampleRate <= 0 ? NULL : create(env, "android/media/MediaExtractor", "()V");
    if (extractor == NULL) return JNI_FALSE;
    jobject codec = NULL;
    char *pcm = NULL;
    size_t length = 0, capacity = 0;
    jint rate = 0, channels = 0;
    jobject fd = CALL(Object, afd, "getFileDescriptor", "()Ljava/io/FileDescriptor;");
    jlong start = CALL(Long, afd, "getStartOffset", "()J"), size = CALL(Long, afd, "getLength", "()J");
    CALL(Void, extractor, "setDataSource", "(Ljava/io/FileDescriptor;JJ)V", fd, start, size);
    jint count = failed(env) ? 0 : CALL(Int, extractor, "getTrackCount", "()I"), track = 0;
    while (track < count && kind(env, extractor, track) != 1) track++;
    jboolean ok = track < count, input_done = JNI_FALSE;
    if (ok) {
        jobject format = CALL(Object, extractor, "getTrackFormat", "(I)Landroid/media/MediaFormat;", track);
        CALL(Void, extractor, "selectTrack", "(I)V", track);
        rate = integer(env, format, "sample-rate");
        channels = integer(env, format, "channel-count");
        jstring key = (*env)->NewStringUTF(env, "mime");
        jclass codecs = (*env)->FindClass(env, "android/media/MediaCodec");
        jstring mime = CALL(Object, format, "getString", "(Ljava/lang/String;)Ljava/lang/String;", key);
        codec = (*env)->CallStaticObjectMethod(env, codecs, (*env)->GetStaticMethodID(env, codecs, "createDecoderByType", "(Ljava/lang/String;)Landroid/media/MediaCodec;"), mime);
        if (!failed(env) && codec != NULL) {
            CALL(Void, codec, "configure", "(Landroid/media/MediaFormat;Landroid/view/Surface;Landroid/media/MediaCrypto;I)V", format, NULL, NULL, 0);
            CALL(Void, codec, "start", "()V");
        }
        ok = !failed(env) && codec != NULL;
    }
    jobject info = ok ? create(env, "android/media/MediaCodec$BufferInfo", "()V") : NULL;
    jclass infos = info ? (*env)->GetObjectClass(env, info) : NULL;
    while (ok && info) {
        jint in = input_done ? -1 : CALL(Int, codec, "dequeueInputBuffer", "(J)I", (jlong) 10000);
        if ((ok = !failed(env)) == JNI_FALSE) break;
        if (in >= 0) {
            jobject buffer = CALL(Object, codec, "getInputBuffer", "(I)Ljava/nio/ByteBuffer;", in);
            jint size = failed(env) ? -1 : CALL(Int, extractor, "readSampleData", "(Ljava/nio/ByteBuffer;I)I", buffer, 0);
            if ((ok = !failed(env)) == JNI_FALSE) break;
            input_done = size < 0;
            jlong time = input_done ? 0 : CALL(Long, extractor, "getSampleTime", "()J");
            CALL(Void, codec, "queueInputBuffer", "(IIIJI)V", in, 0, input_done ? 0 : size, time, input_done ? 4 /* END_OF_STREAM */ : 0);
            CALL(Boolean, extractor, "advance", "()Z");
            (*env)->DeleteLocalRef(env, buffer);
        }
        jint out = CALL(Int, codec, "dequeueOutputBuffer", "(Landroid/media/MediaCodec$BufferInfo;J)I", info, (jlong) 10000);
        if ((ok = !failed(env)) == JNI_FALSE) break;
        if (out == -2 /* INFO_OUTPUT_FORMAT_CHANGED */) {
            jobject format = CALL(Object, codec, "getOutputFormat", "()Landroid/media/MediaFormat;");
            rate = integer(env, format, "sample-rate");
            channels = integer(env, format, "channel-count");
            (*env)->DeleteLocalRef(env, format);
        } else if (out >= 0) {
            jint offset = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infos, "offset", "I"));
            jint size = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infos, "size", "I"));
            jint flags = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infos, "flags", "I"));
            jobject buffer = CALL(Object, codec, "getOutputBuffer", "(I)Ljava/nio/ByteBuffer;", out);
            if ((ok = !failed(env)) == JNI_FALSE) break;
            jbyteArray bytes = (*env)->NewByteArray(env, size);
            (*env)->DeleteLocalRef(env, CALL(Object, buffer, "position", "(I)Ljava/nio/Buffer;", offset));
            (*env)->DeleteLocalRef(env, CALL(Object, buffer, "get", "([BII)Ljava/nio/ByteBuffer;", bytes, 0, size));
            if (length + size > capacity) {
                capacity = 2 * (length + size);
                pcm = realloc(pcm, capacity);
            }
            (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *) pcm + length);
            length += size;
            (*env)->DeleteLocalRef(env, bytes);
            (*env)->DeleteLocalRef(env, buffer);
            CALL(Void, codec, "releaseOutputBuffer", "(IZ)V", out, JNI_FALSE);
            if (flags & 4) break;
        }
        ok = !failed(env);
    }
    if (codec != NULL) {
        CALL(Void, codec, "release", "()V");
    }
    CALL(Void, extractor, "release", "()V");
    CALL(Void, afd, "close", "()V");
    failed(env);
    ok = ok && info && rate > 0 && channels > 0 && length > 0;

    int n = 0;
    const char *name = (*env)->GetStringUTFChars(env, asset, NULL);
    sscanf(name, "BGM%d", &n);
    (*env)->ReleaseStringUTFChars(env, asset, name);
    jclass contexts = (*env)->FindClass(env, "com/rallaria/srp/screenrecord/AppContext");
    jobject context = (*env)->CallStaticObjectMethod(env, contexts, (*env)->GetStaticMethodID(env, contexts, "getAppContext", "()Landroid/content/Context;"));
    jstring folder = (*env)->NewStringUTF(env, "VRecorder");
    jobject dir = failed(env) ? NULL : CALL(Object, context, "getDir", "(Ljava/lang/String;I)Ljava/io/File;", folder, 0);
    jstring dir_path = dir ? CALL(Object, dir, "getPath", "()Ljava/lang/String;") : NULL;
    FILE *file = NULL;
    if (ok && dir_path != NULL) {
        const char *d = (*env)->GetStringUTFChars(env, dir_path, NULL);
        char path[4096];
        snprintf(path, sizeof path, "%s/BGM%d-%5d.pcm", d, n, (int) sampleRate);
        (*env)->ReleaseStringUTFChars(env, dir_path, d);
        file = fopen(path, "wb");
    }
    const int16_t *samples = (const int16_t *) pcm;
    size_t frames = ok ? length / (2 * channels) : 0, written = frames * (size_t) sampleRate / rate;
    for (size_t i = 0; file != NULL && i < written; i++) {
        double position = (double) i * rate / sampleRate;
        size_t j = (size_t) position, k = j + 1 < frames ? j + 1 : j;
        for (jint c = 0; c < channels; c++) {
            int16_t value = (int16_t) (samples[j * channels + c] + (samples[k * channels + c] - samples[j * channels + c]) * (position - j));
            fwrite(&value, sizeof value, 1, file);
        }
    }
    free(pcm);
    return file != NULL && fclose(file) == 0;
}
