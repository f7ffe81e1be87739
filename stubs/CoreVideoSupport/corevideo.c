/*
 * Stand-in for the Mac OS X JNI library "CoreVideoSupport", whose C drives Apple's movie
 * framework for com.sun.media.jmcimpl.plugins.corevideo. That framework is not rebuilt: the
 * shared engine in stubs/avengine opens the media with FFmpeg, describes their tracks, decodes
 * the video to RGB ints and keeps a media clock; tracks are named as the framework names them.
 * No sound is played; volume and balance are kept.
 */
#include <jni.h>
#include <string.h>
#include "engine.h"

#define AUDIO_TRACK_TYPE 1
#define VIDEO_TRACK_TYPE 2
#define EVENT_MEDIA_AVAILABLE 100
#define EVENT_PREROLL_COMPLETE 101
#define MAX_TRACKS 32

static JavaVM *jvm;

typedef struct {
    Engine *engine;
    jobject player;             /* the CoreVideoPlayer that takes the media events */
} Movie;

#define MOVIE ((Movie *) (intptr_t) moviePtr)
#define PKG "com/sun/media/jmcimpl/plugins/corevideo/"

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

static void sendMediaEvent(Movie *movie, int event) {
    JNIEnv *env = getEnv();
    jclass cls = (*env)->GetObjectClass(env, movie->player);
    (*env)->CallVoidMethod(env, movie->player, (*env)->GetMethodID(env, cls, "sendMediaEvent", "(IJ)V"),
            (jint) event, (jlong) 0);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static Engine *openMovie(JNIEnv *env, jstring uriStr) {
    const char *uri = (*env)->GetStringUTFChars(env, uriStr, NULL);
    Engine *e = engine_open(uri, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, uriStr, uri);
    return e;
}

static void setField(JNIEnv *env, jobject obj, const char *name, const char *sig, double value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
    switch (sig[0]) {
        case 'I': (*env)->SetIntField(env, obj, fid, (jint) value); break;
        case 'F': (*env)->SetFloatField(env, obj, fid, (jfloat) value); break;
        default: (*env)->SetDoubleField(env, obj, fid, value); break;
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------------- CoreVideoProvider ---------------- */

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoProvider__1canPlay
        (JNIEnv *env, jobject self, jstring uriStr, jstring libPath, jstring userDir, jboolean checkFlash) {
    Engine *e = openMovie(env, uriStr);
    engine_close(e);
    return e != NULL;
}

/* there is no framework to register with */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoProvider__1registerPlugin
        (JNIEnv *env, jobject self) {
}

/* ---------------- CoreVideoPlayer ---------------- */

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1initMovie
        (JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) av_mallocz(sizeof(Movie));
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1open
        (JNIEnv *env, jobject self, jlong moviePtr, jstring uriStr, jstring libPath, jstring userDir) {
    Movie *movie = MOVIE;
    movie->engine = openMovie(env, uriStr);
    if (movie->engine == NULL) {
        return JNI_FALSE;
    }
    movie->player = (*env)->NewGlobalRef(env, self);
    movie->engine->user = movie;
    sendMediaEvent(movie, EVENT_MEDIA_AVAILABLE);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1preroll
        (JNIEnv *env, jobject self, jlong moviePtr) {
    engine_preroll(MOVIE->engine);
    sendMediaEvent(MOVIE, EVENT_PREROLL_COMPLETE);
}

/* Fills the player's fields that syncMovieProperties reads. */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1getMovieProperties
        (JNIEnv *env, jobject self, jlong moviePtr) {
    Engine *e = MOVIE->engine;
    setField(env, self, "width", "I", e->width);
    setField(env, self, "height", "I", e->height);
    setField(env, self, "duration", "D", e->duration);
    setField(env, self, "rate", "D", e->rate);
    /* a medium is read whole before it plays */
    setField(env, self, "bufferProgressTime", "D", e->duration);
    setField(env, self, "volume", "F", e->volume);
    setField(env, self, "balance", "F", e->balance);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1play
        (JNIEnv *env, jobject self, jlong moviePtr) {
    engine_play(MOVIE->engine);
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1stop
        (JNIEnv *env, jobject self, jlong moviePtr) {
    engine_pause(MOVIE->engine);
    return engine_time(MOVIE->engine);
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1eom
        (JNIEnv *env, jobject self, jlong moviePtr) {
    return MOVIE->engine->eom ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1newFrame
        (JNIEnv *env, jobject self, jlong moviePtr) {
    return MOVIE->engine->newFrame ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1transferFrame
        (JNIEnv *env, jobject self, jlong moviePtr, jintArray frameBuffer) {
    if (MOVIE == NULL || MOVIE->engine == NULL) {
        return;
    }
    jint *out = (*env)->GetIntArrayElements(env, frameBuffer, NULL);
    int copied = engine_copy_frame(MOVIE->engine, (uint32_t *) out, (*env)->GetArrayLength(env, frameBuffer));
    (*env)->ReleaseIntArrayElements(env, frameBuffer, out, copied ? 0 : JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1destroy
        (JNIEnv *env, jobject self, jlong moviePtr) {
    Movie *movie = MOVIE;
    engine_close(movie->engine);
    if (movie->player) (*env)->DeleteGlobalRef(env, movie->player);
    av_free(movie);
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1getMediaTime
        (JNIEnv *env, jobject self, jlong moviePtr) {
    return engine_time(MOVIE->engine);
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setMediaTime
        (JNIEnv *env, jobject self, jlong moviePtr, jdouble time) {
    engine_seek(MOVIE->engine, time);
    return time;
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setStopTime
        (JNIEnv *env, jobject self, jlong moviePtr, jdouble time) {
    engine_set_stop_time(MOVIE->engine, time);
    return time;
}

/* the start time matters only to repeat, which the Java side does with a seek */
JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setStartTime
        (JNIEnv *env, jobject self, jlong moviePtr, jdouble time) {
    return time;
}

JNIEXPORT jdouble JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setRate
        (JNIEnv *env, jobject self, jlong moviePtr, jdouble rate) {
    engine_set_rate(MOVIE->engine, rate);
    return MOVIE->engine->rate;
}

JNIEXPORT jfloat JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setVolume
        (JNIEnv *env, jobject self, jlong moviePtr, jfloat volume) {
    return MOVIE->engine->volume = volume;
}

JNIEXPORT jfloat JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoPlayer__1setBalance
        (JNIEnv *env, jobject self, jlong moviePtr, jfloat balance) {
    return MOVIE->engine->balance = balance;
}

/* ---------------- CoreVideoMedia ---------------- */

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1initMedia
        (JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) av_mallocz(sizeof(Movie));
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1openMedia
        (JNIEnv *env, jobject self, jlong moviePtr, jstring uriStr, jstring libPath, jstring userDir) {
    MOVIE->engine = openMovie(env, uriStr);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1closeMedia
        (JNIEnv *env, jobject self, jlong moviePtr) {
    engine_close(MOVIE->engine);
    av_free(MOVIE);
}

/* Fills the media's width, height, duration and fps. */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getMovieProperties
        (JNIEnv *env, jobject self, jlong moviePtr) {
    Engine *e = MOVIE->engine;
    if (e == NULL) {
        return;
    }
    setField(env, self, "width", "I", e->width);
    setField(env, self, "height", "I", e->height);
    setField(env, self, "duration", "D", e->duration);
    setField(env, self, "fps", "F", e->fps);
}

static AVStream *track(jlong moviePtr, int index) {
    AVStream *tracks[MAX_TRACKS];
    int count = MOVIE->engine ? engine_tracks(MOVIE->engine, tracks, MAX_TRACKS, 0) : 0;
    return index < count ? tracks[index] : NULL;
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getNumTracks
        (JNIEnv *env, jobject self, jlong moviePtr) {
    AVStream *tracks[MAX_TRACKS];
    return MOVIE->engine ? engine_tracks(MOVIE->engine, tracks, MAX_TRACKS, 0) : 0;
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getTrackType
        (JNIEnv *env, jobject self, jlong moviePtr, jint index) {
    return track(moviePtr, index)->codecpar->codec_type == AVMEDIA_TYPE_VIDEO ? VIDEO_TRACK_TYPE : AUDIO_TRACK_TYPE;
}

JNIEXPORT jstring JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getTrackFormat
        (JNIEnv *env, jobject self, jlong moviePtr, jint index) {
    return (*env)->NewStringUTF(env, engine_codec_tag(track(moviePtr, index)->codecpar->codec_id, 1));
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getChannels
        (JNIEnv *env, jobject self, jlong moviePtr, jint index) {
    return track(moviePtr, index)->codecpar->ch_layout.nb_channels;
}

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getSampleRate
        (JNIEnv *env, jobject self, jlong moviePtr, jint index) {
    return track(moviePtr, index)->codecpar->sample_rate;
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_corevideo_CoreVideoMedia__1getTrackIsEnabled
        (JNIEnv *env, jobject self, jlong moviePtr, jint index) {
    return JNI_TRUE;
}
