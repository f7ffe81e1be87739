/*
 * Stand-in for the Windows JNI library "jmc", whose C drives DirectShow for
 * com.sun.media.jmcimpl.plugins.directshow.DShowEngine. DirectShow is not rebuilt: the shared
 * engine in stubs/avengine opens the media with FFmpeg, lists their streams, decodes the video to
 * RGB ints (rows from the bottom, as DirectShow's bitmaps have them) and keeps a media clock.
 * Times cross in 100 ns units. No sound is played; volume and balance are kept.
 *
 * MediaNetworkProvider's onload lives here too: a URI that is not a file is read through the
 * content stream of a MediaNetworkProvider, of the stream class that onload hands in.
 */
#include <jni.h>
#include <string.h>
#include "engine.h"

#define UNITS 10000000.0
#define TYPE_VIDEO 0
#define TYPE_AUDIO 1
#define TYPE_TEXT 2
#define RENDER_LIGHTWEIGHT 1
#define EVENT_MEDIA_AVAILABLE 100
#define EVENT_PREROLL_COMPLETE 101
#define EVENT_VIDEO_RENDERED 126
#define MAX_TRACKS 32

static JavaVM *jvm;
static jclass streamClass;      /* from MediaNetworkProvider.onload */

typedef struct {
    Engine *engine;
    jobject self;               /* the DShowEngine */
    jobject stream;             /* the content stream of a network source */
    AVIOContext *io;
} Handle;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *getEnv(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    }
    return env;
}

static void clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_MediaNetworkProvider_onload
        (JNIEnv *env, jclass cls, jobject streamType) {
    streamClass = (*env)->NewGlobalRef(env, streamType);
}

static void sendMediaEvent(Handle *h, int event) {
    JNIEnv *env = getEnv();
    jclass cls = (*env)->GetObjectClass(env, h->self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "sendMediaEvent", "(IJJLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, h->self, mid, (jint) event, (jlong) (engine_time(h->engine) * UNITS), (jlong) 0, NULL);
    clearException(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void onFrame(Engine *e) {
    Handle *h = e->user;
    JNIEnv *env = getEnv();
    jsize count = e->width * e->height;
    jintArray data = (*env)->NewIntArray(env, count);
    jint *pixels = (*env)->GetIntArrayElements(env, data, NULL);
    engine_copy_frame(e, (uint32_t *) pixels, count);
    (*env)->ReleaseIntArrayElements(env, data, pixels, 0);
    jintArray info = (*env)->NewIntArray(env, 2);
    jint size[2] = {e->width, e->height};
    (*env)->SetIntArrayRegion(env, info, 0, 2, size);
    jclass cls = (*env)->GetObjectClass(env, h->self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "sendTrackEvent", "(IJILjava/lang/Object;[I)V");
    (*env)->CallVoidMethod(env, h->self, mid, (jint) EVENT_VIDEO_RENDERED, (jlong) (e->frameTime * UNITS),
            (jint) e->videoIndex, data, info);
    clearException(env);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, info);
}

/* ---------------- reading through the content stream ---------------- */

static int readStream(void *opaque, uint8_t *buf, int size) {
    Handle *h = opaque;
    JNIEnv *env = getEnv();
    jbyteArray array = (*env)->NewByteArray(env, size);
    jint count = (*env)->CallIntMethod(env, h->stream,
            (*env)->GetMethodID(env, streamClass, "read", "([BII)I"), array, 0, size);
    clearException(env);
    if (count > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, count, (jbyte *) buf);
    }
    (*env)->DeleteLocalRef(env, array);
    return count > 0 ? count : AVERROR_EOF;
}

static int64_t seekStream(void *opaque, int64_t offset, int whence) {
    Handle *h = opaque;
    JNIEnv *env = getEnv();
    jlong length = (*env)->CallLongMethod(env, h->stream, (*env)->GetMethodID(env, streamClass, "length", "()J"));
    if (whence == AVSEEK_SIZE) {
        return length >= 0 ? length : -1;
    }
    jlong position = (*env)->CallLongMethod(env, h->stream,
            (*env)->GetMethodID(env, streamClass, "getStreamPosition", "()J"));
    int64_t target = (whence == SEEK_CUR) ? position + offset : (whence == SEEK_END) ? length + offset : offset;
    (*env)->CallVoidMethod(env, h->stream, (*env)->GetMethodID(env, streamClass, "seek", "(J)V"), (jlong) target);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return target;
}

/* The content stream of a MediaNetworkProvider for url; NULL when it cannot be had. */
static jobject openStream(JNIEnv *env, jstring url) {
    if (streamClass == NULL) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/sun/media/jmcimpl/MediaNetworkProvider");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jobject provider = (*env)->NewObject(env, cls, init, url, (*env)->NewStringUTF(env, "GET"));
    jobject stream = NULL;
    if (provider != NULL) {
        stream = (*env)->CallObjectMethod(env, provider, (*env)->GetMethodID(env, cls, "getContentStream",
                "()Ljavax/imageio/stream/ImageInputStreamImpl;"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return stream;
}

/* ---------------- DShowEngine ---------------- */

#define HANDLE ((Handle *) (intptr_t) id)

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsInit
        (JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsCreate
        (JNIEnv *env, jobject self) {
    Handle *h = av_mallocz(sizeof(Handle));
    h->self = (*env)->NewGlobalRef(env, self);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsFinalize
        (JNIEnv *env, jobject self, jlong id) {
    Handle *h = HANDLE;
    engine_close(h->engine);
    if (h->io) {
        av_free(h->io->buffer);
        avio_context_free(&h->io);
    }
    if (h->stream) (*env)->DeleteGlobalRef(env, h->stream);
    (*env)->DeleteGlobalRef(env, h->self);
    av_free(h);
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetSource
        (JNIEnv *env, jobject self, jlong id, jstring url, jstring fileName, jint renderMode) {
    Handle *h = HANDLE;
    const char *uri = (*env)->GetStringUTFChars(env, url, NULL);
    int isFile = strncmp(uri, "file:", 5) == 0;
    if (!isFile) {
        jobject stream = openStream(env, url);
        if (stream == NULL) {
            (*env)->ReleaseStringUTFChars(env, url, uri);
            return JNI_FALSE;
        }
        h->stream = (*env)->NewGlobalRef(env, stream);
        h->io = avio_alloc_context(av_malloc(32768), 32768, 0, h, readStream, NULL, seekStream);
    }
    h->engine = engine_open(isFile ? uri : "", h->io, 1);
    (*env)->ReleaseStringUTFChars(env, url, uri);
    if (h->engine == NULL) {
        return JNI_FALSE;
    }
    h->engine->user = h;
    h->engine->onFrame = onFrame;
    sendMediaEvent(h, EVENT_MEDIA_AVAILABLE);
    engine_preroll(h->engine);
    sendMediaEvent(h, EVENT_PREROLL_COMPLETE);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsStart
        (JNIEnv *env, jobject self, jlong id) {
    engine_play(HANDLE->engine);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsPause
        (JNIEnv *env, jobject self, jlong id) {
    engine_pause(HANDLE->engine);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsStop
        (JNIEnv *env, jobject self, jlong id) {
    engine_pause(HANDLE->engine);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetMediaTime
        (JNIEnv *env, jobject self, jlong id, jlong time) {
    engine_seek(HANDLE->engine, time / UNITS);
}

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetMediaTime
        (JNIEnv *env, jobject self, jlong id) {
    return (jlong) (engine_time(HANDLE->engine) * UNITS);
}

/* the start time matters only to repeat, which the Java side does with a seek */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetStartTime
        (JNIEnv *env, jobject self, jlong id, jlong time) {
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetStopTime
        (JNIEnv *env, jobject self, jlong id, jlong time) {
    engine_set_stop_time(HANDLE->engine, time / UNITS);
}

/* without a stop time, the end */
JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetStopTime
        (JNIEnv *env, jobject self, jlong id) {
    Engine *e = HANDLE->engine;
    return (jlong) ((e->stopTime >= 0 ? e->stopTime : e->duration) * UNITS);
}

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetDuration
        (JNIEnv *env, jobject self, jlong id) {
    return (jlong) (HANDLE->engine->duration * UNITS);
}

/* a medium is read whole before it plays */
JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetBufferProgress
        (JNIEnv *env, jobject self, jlong id) {
    return (jlong) (HANDLE->engine->duration * UNITS);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetRate
        (JNIEnv *env, jobject self, jlong id, jdouble rate) {
    engine_set_rate(HANDLE->engine, rate);
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetRate
        (JNIEnv *env, jobject self, jlong id) {
    return HANDLE->engine->rate;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetVolume
        (JNIEnv *env, jobject self, jlong id, jfloat volume) {
    HANDLE->engine->volume = volume;
}

JNIEXPORT jfloat JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetVolume
        (JNIEnv *env, jobject self, jlong id) {
    return HANDLE->engine->volume;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsSetBalance
        (JNIEnv *env, jobject self, jlong id, jfloat balance) {
    HANDLE->engine->balance = balance;
}

JNIEXPORT jfloat JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsGetBalance
        (JNIEnv *env, jobject self, jlong id) {
    return HANDLE->engine->balance;
}

static jstring language(JNIEnv *env, AVStream *stream) {
    AVDictionaryEntry *entry = av_dict_get(stream->metadata, "language", NULL, 0);
    return (*env)->NewStringUTF(env, entry ? entry->value : "");
}

/* Adds each video, audio and subtitle stream through DShowEngine.addTrack. */
JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_directshow_DShowEngine_ndsFillTracks
        (JNIEnv *env, jobject self, jlong id, jobject list) {
    Engine *e = HANDLE->engine;
    AVStream *tracks[MAX_TRACKS];
    int count = engine_tracks(e, tracks, MAX_TRACKS, 1);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID addTrack = (*env)->GetMethodID(env, cls, "addTrack",
            "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;ZIILjava/lang/String;IDIIZ)V");
    for (int i = 0; i < count; i++) {
        AVCodecParameters *par = tracks[i]->codecpar;
        int type = par->codec_type == AVMEDIA_TYPE_VIDEO ? TYPE_VIDEO
                : par->codec_type == AVMEDIA_TYPE_AUDIO ? TYPE_AUDIO : TYPE_TEXT;
        jstring encoding = (*env)->NewStringUTF(env, engine_codec_tag(par->codec_id, 0));
        const AVCodec *codec = avcodec_find_decoder(par->codec_id);
        jstring filter = (*env)->NewStringUTF(env, codec ? codec->long_name : "");
        jstring lang = language(env, tracks[i]);
        double rate = type == TYPE_VIDEO ? (tracks[i]->index == e->videoIndex ? e->fps : av_q2d(tracks[i]->avg_frame_rate))
                : par->sample_rate;
        (*env)->CallVoidMethod(env, self, addTrack, list, (jint) tracks[i]->index, encoding, filter, JNI_TRUE,
                (jint) type, (jint) RENDER_LIGHTWEIGHT, lang, (jint) par->ch_layout.nb_channels, (jdouble) rate,
                (jint) par->width, (jint) par->height, (jboolean) (par->codec_id == AV_CODEC_ID_VP6A));
        clearException(env);
        (*env)->DeleteLocalRef(env, encoding);
        (*env)->DeleteLocalRef(env, filter);
        (*env)->DeleteLocalRef(env, lang);
    }
    (*env)->DeleteLocalRef(env, cls);
    return count;
}

