/*
 * The JNI library "GStreamer" behind the peers of com.sun.media.jmcimpl.plugins.gstreamer.
 *
 * Media are described through GstDiscoverer and played through playbin, whose video goes to an
 * appsink as BGRx frames (an int a pixel, 0xRRGGBB on little-endian machines) that FrameHolder
 * fetches, and whose audio goes to the default audio sink. Bus messages are handled on the GLib
 * main loop that GSTPlayerProvider runs on a Java thread.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <gst/gst.h>
#include <gst/app/gstappsink.h>
#include <gst/pbutils/pbutils.h>
#include <gst/video/video.h>

#define PKG "com/sun/media/jmcimpl/plugins/gstreamer/"

static JavaVM *jvm;

typedef struct {
    GstElement *pipeline;
    GstElement *videoSink;
    jobject frameHolder;
    jobject eventHandler;
    GMutex lock;
    GstSample *sample;          /* the last frame, under lock */
    guint busWatch;
    gboolean prerolled;
    gint64 startTime;
    gint64 stopTime;            /* -1 for the end */
    gdouble rate;
} PeerInfo;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* The JNIEnv of the calling thread; GStreamer's own threads are attached as daemons. */
static JNIEnv *getEnv(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    }
    return env;
}

static void callVoid(jobject obj, const char *name, const char *sig, ...) {
    JNIEnv *env = getEnv();
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, mid, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static jobject newObject(JNIEnv *env, const char *className, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, className);
    jmethodID mid = (*env)->GetMethodID(env, cls, "<init>", sig);
    va_list args;
    va_start(args, sig);
    jobject obj = (*env)->NewObjectV(env, cls, mid, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* ---------------- media description ---------------- */

static int intField(const GstStructure *s, const char *name) {
    int value;
    return gst_structure_get_int(s, name, &value) ? value : -1;
}

/* the version field that tells formats of one caps name apart */
static int versionOf(const GstStructure *s) {
    static const char *fields[] = {"mpegversion", "wmaversion", "wmvversion", "version"};
    for (size_t i = 0; i < G_N_ELEMENTS(fields); i++) {
        int value = intField(s, fields[i]);
        if (value != -1) {
            return value;
        }
    }
    return -1;
}

static jobject tagValue(JNIEnv *env, const GValue *value) {
    if (G_VALUE_HOLDS_STRING(value)) {
        return (*env)->NewStringUTF(env, g_value_get_string(value));
    } else if (G_VALUE_HOLDS_UINT(value) || G_VALUE_HOLDS_INT(value)) {
        jint number = G_VALUE_HOLDS_UINT(value) ? (jint) g_value_get_uint(value) : g_value_get_int(value);
        jclass cls = (*env)->FindClass(env, "java/lang/Integer");
        jmethodID mid = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
        return (*env)->CallStaticObjectMethod(env, cls, mid, number);
    } else if (G_VALUE_HOLDS_DOUBLE(value)) {
        jclass cls = (*env)->FindClass(env, "java/lang/Double");
        jmethodID mid = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
        return (*env)->CallStaticObjectMethod(env, cls, mid, g_value_get_double(value));
    } else {
        gchar *text = gst_value_serialize(value);
        jobject obj = text ? (*env)->NewStringUTF(env, text) : NULL;
        g_free(text);
        return obj;
    }
}

typedef struct {
    JNIEnv *env;
    jobject info;
    jmethodID addMetadata;
} TagContext;

static void addTag(const GstTagList *tags, const gchar *tag, gpointer data) {
    TagContext *ctx = data;
    const GValue *value = gst_tag_list_get_value_index(tags, tag, 0);
    if (value == NULL) {
        return;
    }
    jobject obj = tagValue(ctx->env, value);
    if (obj != NULL) {
        jstring key = (*ctx->env)->NewStringUTF(ctx->env, tag);
        (*ctx->env)->CallVoidMethod(ctx->env, ctx->info, ctx->addMetadata, key, obj);
        (*ctx->env)->DeleteLocalRef(ctx->env, key);
        (*ctx->env)->DeleteLocalRef(ctx->env, obj);
    }
}

static jobject streamInfo(JNIEnv *env, GstDiscovererStreamInfo *stream) {
    GstCaps *caps = gst_discoverer_stream_info_get_caps(stream);
    if (caps == NULL) {
        return NULL;
    }
    const GstStructure *s = gst_caps_get_structure(caps, 0);
    const char *name = gst_structure_get_name(s);
    /* A container that hands out its samples as they are (PCM in WAV, AIFF, AU) is described by its
     * own caps, with no stream after it: the stream is raw audio. */
    GstDiscovererStreamInfo *next = gst_discoverer_stream_info_get_next(stream);
    if (next == NULL && GST_IS_DISCOVERER_AUDIO_INFO(stream)
            && (gst_pb_utils_get_caps_description_flags(caps) & GST_PBUTILS_CAPS_DESCRIPTION_FLAG_CONTAINER)) {
        name = "audio/x-raw";
    }
    if (next) gst_discoverer_stream_info_unref(next);
    jstring mime = (*env)->NewStringUTF(env, name);
    int version = versionOf(s);
    int layer = intField(s, "layer");
    jobject obj = NULL;
    if (GST_IS_DISCOVERER_AUDIO_INFO(stream)) {
        GstDiscovererAudioInfo *audio = GST_DISCOVERER_AUDIO_INFO(stream);
        obj = newObject(env, PKG "GSTStreamInfo$Audio", "(Ljava/lang/String;IIII)V", mime, version, layer,
                (jint) gst_discoverer_audio_info_get_sample_rate(audio),
                (jint) gst_discoverer_audio_info_get_channels(audio));
    } else if (GST_IS_DISCOVERER_VIDEO_INFO(stream)) {
        GstDiscovererVideoInfo *video = GST_DISCOVERER_VIDEO_INFO(stream);
        guint denom = gst_discoverer_video_info_get_framerate_denom(video);
        obj = newObject(env, PKG "GSTStreamInfo$Video", "(Ljava/lang/String;IIIID)V", mime, version, layer,
                (jint) gst_discoverer_video_info_get_width(video),
                (jint) gst_discoverer_video_info_get_height(video),
                denom ? (jdouble) gst_discoverer_video_info_get_framerate_num(video) / denom : 0.0);
    } else if (GST_IS_DISCOVERER_SUBTITLE_INFO(stream)) {
        obj = newObject(env, PKG "GSTStreamInfo$Subtitles", "(Ljava/lang/String;)V", mime);
    }
    (*env)->DeleteLocalRef(env, mime);
    gst_caps_unref(caps);
    return obj;
}

static GstDiscovererInfo *discover(JNIEnv *env, jstring source, jint timeout) {
    GstDiscoverer *discoverer = gst_discoverer_new((GstClockTime) timeout * GST_SECOND, NULL);
    if (discoverer == NULL) {
        return NULL;
    }
    const char *uri = (*env)->GetStringUTFChars(env, source, NULL);
    GstDiscovererInfo *info = gst_discoverer_discover_uri(discoverer, uri, NULL);
    (*env)->ReleaseStringUTFChars(env, source, uri);
    g_object_unref(discoverer);
    if (info != NULL && gst_discoverer_info_get_result(info) != GST_DISCOVERER_OK) {
        gst_discoverer_info_unref(info);
        info = NULL;
    }
    return info;
}

/* whether the discoverer found an audio or a video stream */
static int isPlayable(GstDiscovererInfo *info) {
    GList *audio = gst_discoverer_info_get_audio_streams(info);
    GList *video = gst_discoverer_info_get_video_streams(info);
    int playable = audio != NULL || video != NULL;
    gst_discoverer_stream_info_list_free(audio);
    gst_discoverer_stream_info_list_free(video);
    return playable;
}

/* A GSTMediaInfo of the media at source; NULL when nothing in it can be played. */
static jobject mediaInfo(JNIEnv *env, jstring source, jint timeout) {
    GstDiscovererInfo *info = discover(env, source, timeout);
    if (info == NULL || !isPlayable(info)) {
        if (info) gst_discoverer_info_unref(info);
        return NULL;
    }
    GList *streams = gst_discoverer_info_get_stream_list(info);
    GstDiscovererStreamInfo *top = gst_discoverer_info_get_stream_info(info);
    GstCaps *caps = top ? gst_discoverer_stream_info_get_caps(top) : NULL;
    jstring mime = (*env)->NewStringUTF(env, caps ? gst_structure_get_name(gst_caps_get_structure(caps, 0)) : "");
    GstClockTime duration = gst_discoverer_info_get_duration(info);
    jobject result = newObject(env, PKG "GSTMediaInfo", "(Ljava/lang/String;J)V", mime,
            (jlong) (GST_CLOCK_TIME_IS_VALID(duration) ? (gint64) duration : -1));
    jclass cls = (*env)->GetObjectClass(env, result);
    jmethodID addStream = (*env)->GetMethodID(env, cls, "addStreamInfo", "(L" PKG "GSTStreamInfo;)V");
    TagContext ctx = {env, result, (*env)->GetMethodID(env, cls, "addMetadata", "(Ljava/lang/String;Ljava/lang/Object;)V")};
    for (GList *l = streams; l != NULL; l = l->next) {
        jobject stream = streamInfo(env, l->data);
        if (stream != NULL) {
            (*env)->CallVoidMethod(env, result, addStream, stream);
            (*env)->DeleteLocalRef(env, stream);
        }
    }
    const GstTagList *tags = gst_discoverer_info_get_tags(info);
    if (tags != NULL) {
        gst_tag_list_foreach(tags, addTag, &ctx);
    }
    gst_discoverer_stream_info_list_free(streams);
    if (caps) gst_caps_unref(caps);
    if (top) gst_discoverer_stream_info_unref(top);
    (*env)->DeleteLocalRef(env, mime);
    (*env)->DeleteLocalRef(env, cls);
    gst_discoverer_info_unref(info);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTMediaPeer_nativeGetMediaInfo
        (JNIEnv *env, jclass cls, jstring source, jint timeout) {
    return mediaInfo(env, source, timeout);
}

/* ---------------- provider ---------------- */

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerProvider_nativeInitGSTLibrary
        (JNIEnv *env, jclass cls) {
    return gst_init_check(NULL, NULL, NULL) ? JNI_TRUE : JNI_FALSE;
}

/* Each type finder's MIME types with the file extensions it knows. */
JNIEXPORT jobject JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerProvider_nativeGetMediaTypes
        (JNIEnv *env, jclass cls) {
    jobject map = newObject(env, "java/util/HashMap", "()V");
    jclass mapClass = (*env)->GetObjectClass(env, map);
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    GList *factories = gst_type_find_factory_get_list();
    for (GList *l = factories; l != NULL; l = l->next) {
        GstTypeFindFactory *factory = l->data;
        const gchar *const *extensions = gst_type_find_factory_get_extensions(factory);
        GstCaps *caps = gst_type_find_factory_get_caps(factory);
        if (extensions == NULL || caps == NULL) {
            continue;
        }
        jsize count = (jsize) g_strv_length((gchar **) extensions);
        jobjectArray array = (*env)->NewObjectArray(env, count, stringClass, NULL);
        for (jsize i = 0; i < count; i++) {
            jstring ext = (*env)->NewStringUTF(env, extensions[i]);
            (*env)->SetObjectArrayElement(env, array, i, ext);
            (*env)->DeleteLocalRef(env, ext);
        }
        for (guint i = 0; i < gst_caps_get_size(caps); i++) {
            jstring mime = (*env)->NewStringUTF(env, gst_structure_get_name(gst_caps_get_structure(caps, i)));
            jobject old = (*env)->CallObjectMethod(env, map, put, mime, array);
            (*env)->DeleteLocalRef(env, old);
            (*env)->DeleteLocalRef(env, mime);
        }
        (*env)->DeleteLocalRef(env, array);
    }
    gst_plugin_feature_list_free(factories);
    return map;
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerProvider_nativeCanPlay
        (JNIEnv *env, jclass cls, jstring source, jint timeout) {
    GstDiscovererInfo *info = discover(env, source, timeout);
    int playable = info != NULL && isPlayable(info);
    if (info) gst_discoverer_info_unref(info);
    return playable ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerProvider_nativeRunMainLoop
        (JNIEnv *env, jclass cls) {
    GMainLoop *loop = g_main_loop_new(NULL, FALSE);
    g_main_loop_run(loop);
    g_main_loop_unref(loop);
}

/* ---------------- player ---------------- */

static GstFlowReturn takeSample(GstAppSink *sink, PeerInfo *peer, gboolean preroll) {
    GstSample *sample = preroll ? gst_app_sink_pull_preroll(sink) : gst_app_sink_pull_sample(sink);
    if (sample == NULL) {
        return GST_FLOW_OK;
    }
    g_mutex_lock(&peer->lock);
    if (peer->sample) gst_sample_unref(peer->sample);
    peer->sample = sample;
    g_mutex_unlock(&peer->lock);
    callVoid(peer->frameHolder, preroll ? "preroll" : "render", "()V");
    return GST_FLOW_OK;
}

static GstFlowReturn onPreroll(GstAppSink *sink, gpointer data) {
    return takeSample(sink, data, TRUE);
}

static GstFlowReturn onSample(GstAppSink *sink, gpointer data) {
    return takeSample(sink, data, FALSE);
}

static gint64 position(PeerInfo *peer) {
    gint64 pos;
    return gst_element_query_position(peer->pipeline, GST_FORMAT_TIME, &pos) ? pos : 0;
}

static gboolean onBusMessage(GstBus *bus, GstMessage *msg, gpointer data) {
    PeerInfo *peer = data;
    switch (GST_MESSAGE_TYPE(msg)) {
        case GST_MESSAGE_EOS:
            callVoid(peer->eventHandler, "handle_eos", "(J)V", (jlong) position(peer));
            break;
        case GST_MESSAGE_BUFFERING: {
            gint percent;
            gst_message_parse_buffering(msg, &percent);
            callVoid(peer->eventHandler, "handle_buffering", "(I)V", (jint) percent);
            break;
        }
        case GST_MESSAGE_STATE_CHANGED:
            if (GST_MESSAGE_SRC(msg) == GST_OBJECT(peer->pipeline)) {
                GstState oldState, newState;
                gst_message_parse_state_changed(msg, &oldState, &newState, NULL);
                /* only the first preroll of the media counts, not those after seeks */
                if (newState == GST_STATE_PAUSED && oldState == GST_STATE_READY && !peer->prerolled) {
                    peer->prerolled = TRUE;
                    callVoid(peer->eventHandler, "handle_preroll", "()V");
                }
            }
            break;
        case GST_MESSAGE_ERROR: {
            GError *error;
            gst_message_parse_error(msg, &error, NULL);
            g_printerr("GStreamer error: %s\n", error->message);
            g_error_free(error);
            break;
        }
        default:
            break;
    }
    return TRUE;
}

static void freePeer(gpointer data) {
    PeerInfo *peer = data;
    JNIEnv *env = getEnv();
    gst_object_unref(peer->pipeline);
    if (peer->sample) gst_sample_unref(peer->sample);
    (*env)->DeleteGlobalRef(env, peer->frameHolder);
    (*env)->DeleteGlobalRef(env, peer->eventHandler);
    g_mutex_clear(&peer->lock);
    g_free(peer);
}

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetURI
        (JNIEnv *env, jobject self, jstring source, jobject frameHolder, jobject eventHandler) {
    GstElement *pipeline = gst_element_factory_make("playbin", NULL);
    GstElement *sink = gst_element_factory_make("appsink", NULL);
    if (pipeline == NULL || sink == NULL) {
        return 0;
    }
    GstCaps *caps = gst_caps_new_simple("video/x-raw", "format", G_TYPE_STRING, "BGRx", NULL);
    g_object_set(sink, "caps", caps, "sync", TRUE, "max-buffers", 2, "drop", TRUE, NULL);
    gst_caps_unref(caps);

    PeerInfo *peer = g_new0(PeerInfo, 1);
    g_mutex_init(&peer->lock);
    peer->pipeline = pipeline;
    peer->videoSink = sink;
    peer->frameHolder = (*env)->NewGlobalRef(env, frameHolder);
    peer->eventHandler = (*env)->NewGlobalRef(env, eventHandler);
    peer->stopTime = -1;
    peer->rate = 1.0;
    GstAppSinkCallbacks callbacks = {NULL, onPreroll, onSample};
    gst_app_sink_set_callbacks(GST_APP_SINK(sink), &callbacks, peer, NULL);

    const char *uri = (*env)->GetStringUTFChars(env, source, NULL);
    g_object_set(pipeline, "uri", uri, "video-sink", sink, NULL);
    (*env)->ReleaseStringUTFChars(env, source, uri);

    GstBus *bus = gst_element_get_bus(pipeline);
    peer->busWatch = gst_bus_add_watch_full(bus, G_PRIORITY_DEFAULT, onBusMessage, peer, freePeer);
    gst_object_unref(bus);

    /* the description that the peer's media peer is built from */
    callVoid(eventHandler, "handle_media_info", "(L" PKG "GSTMediaInfo;)V", mediaInfo(env, source, 10));
    return (jlong) (intptr_t) peer;
}

/* The peer goes once its bus watch is gone, after a message that the main loop is handling. */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeDestroyPeer
        (JNIEnv *env, jobject self, jlong ptr) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    gst_element_set_state(peer->pipeline, GST_STATE_NULL);
    g_source_remove(peer->busWatch);
}

static jint setState(jlong ptr, GstState state) {
    return (jint) gst_element_set_state(((PeerInfo *) (intptr_t) ptr)->pipeline, state);
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativePlay
        (JNIEnv *env, jobject self, jlong ptr) {
    return setState(ptr, GST_STATE_PLAYING);
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativePause
        (JNIEnv *env, jobject self, jlong ptr) {
    return setState(ptr, GST_STATE_PAUSED);
}

JNIEXPORT jint JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeStop
        (JNIEnv *env, jobject self, jlong ptr) {
    return setState(ptr, GST_STATE_READY);
}

/* A flushing seek that plays from start to the peer's stop time at the rate; backwards from start. */
static void seek(PeerInfo *peer, gint64 start, double rate) {
    peer->rate = rate;
    if (rate >= 0) {
        gst_element_seek(peer->pipeline, rate, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_ACCURATE,
                GST_SEEK_TYPE_SET, start,
                peer->stopTime < 0 ? GST_SEEK_TYPE_NONE : GST_SEEK_TYPE_SET, peer->stopTime);
    } else {
        gst_element_seek(peer->pipeline, rate, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_ACCURATE,
                GST_SEEK_TYPE_SET, peer->startTime, GST_SEEK_TYPE_SET, start);
    }
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetMediaTime
        (JNIEnv *env, jobject self, jlong ptr, jlong time, jdouble rate) {
    seek((PeerInfo *) (intptr_t) ptr, time, rate);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetRate
        (JNIEnv *env, jobject self, jlong ptr, jdouble rate) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    seek(peer, position(peer), rate);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetVolume
        (JNIEnv *env, jobject self, jlong ptr, jdouble volume) {
    g_object_set(((PeerInfo *) (intptr_t) ptr)->pipeline, "volume", volume, NULL);
}

/* Only the stop moves: the position is read once a seek still under way (a start time) is done. */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetStopTime
        (JNIEnv *env, jobject self, jlong ptr, jlong time, jdouble rate) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    peer->stopTime = time;
    gst_element_get_state(peer->pipeline, NULL, NULL, GST_SECOND);
    seek(peer, position(peer), rate);
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_nativeSetStartTime
        (JNIEnv *env, jobject self, jlong ptr, jlong time, jdouble rate) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    peer->startTime = time;
    if (position(peer) < time) {
        seek(peer, time, rate);
    }
}

/* Copies the last frame into outData, row by row, as much of it as fits width by height. */
JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_00024FrameHolder_nativeTransferFrame
        (JNIEnv *env, jobject self, jlong ptr, jintArray outData, jint width, jint height) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    if (peer == NULL) {
        return;
    }
    g_mutex_lock(&peer->lock);
    GstSample *sample = peer->sample ? gst_sample_ref(peer->sample) : NULL;
    g_mutex_unlock(&peer->lock);
    if (sample == NULL) {
        return;
    }
    GstVideoInfo info;
    GstVideoFrame frame;
    if (gst_video_info_from_caps(&info, gst_sample_get_caps(sample))
            && gst_video_frame_map(&frame, &info, gst_sample_get_buffer(sample), GST_MAP_READ)) {
        jint rows = MIN(height, GST_VIDEO_FRAME_HEIGHT(&frame));
        jint cols = MIN(width, GST_VIDEO_FRAME_WIDTH(&frame));
        jsize capacity = (*env)->GetArrayLength(env, outData);
        const guint8 *pixels = GST_VIDEO_FRAME_PLANE_DATA(&frame, 0);
        gint stride = GST_VIDEO_FRAME_PLANE_STRIDE(&frame, 0);
        for (jint y = 0; y < rows && (y + 1) * width <= capacity; y++) {
            (*env)->SetIntArrayRegion(env, outData, y * width, cols, (const jint *) (pixels + y * stride));
        }
        gst_video_frame_unmap(&frame);
    }
    gst_sample_unref(sample);
}

JNIEXPORT jobject JNICALL Java_com_sun_media_jmcimpl_plugins_gstreamer_GSTPlayerPeer_00024MovieProperties_nativeQueryProperties
        (JNIEnv *env, jclass cls, jlong ptr) {
    PeerInfo *peer = (PeerInfo *) (intptr_t) ptr;
    gint64 duration;
    gdouble volume = 1.0;
    if (!gst_element_query_duration(peer->pipeline, GST_FORMAT_TIME, &duration)) {
        duration = -1;
    }
    g_object_get(peer->pipeline, "volume", &volume, NULL);
    jmethodID mid = (*env)->GetMethodID(env, cls, "<init>", "(JJD)V");
    return (*env)->NewObject(env, cls, mid, (jlong) duration, (jlong) position(peer), volume);
}
