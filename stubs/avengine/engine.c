/*
 * A small movie engine over FFmpeg, for the stand-ins of the DirectShow library "jmc" and the
 * CoreVideo library "CoreVideoSupport", which are not rebuilt: it opens a medium with libavformat,
 * decodes its video with libavcodec into RGB ints and presents the frames on a media clock of its
 * own. Its calls are in engine.h.
 */
#include <math.h>
#include <time.h>
#include "engine.h"

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* under lock */
static double clockTime(Engine *e) {
    return e->playing && !e->eom ? e->base + (now() - e->wallStart) * e->rate : e->base;
}

Engine *engine_open(const char *url, AVIOContext *io, int bottomUp) {
    Engine *e = av_mallocz(sizeof(Engine));
    e->format = avformat_alloc_context();
    e->format->pb = io;
    if (avformat_open_input(&e->format, url, NULL, NULL) < 0) {
        av_free(e);
        return NULL;
    }
    if (avformat_find_stream_info(e->format, NULL) < 0 || e->format->nb_streams == 0) {
        avformat_close_input(&e->format);
        av_free(e);
        return NULL;
    }
    e->videoIndex = av_find_best_stream(e->format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (e->videoIndex >= 0) {
        AVStream *stream = e->format->streams[e->videoIndex];
        const AVCodec *codec = avcodec_find_decoder(stream->codecpar->codec_id);
        e->video = codec ? avcodec_alloc_context3(codec) : NULL;
        if (e->video == NULL || avcodec_parameters_to_context(e->video, stream->codecpar) < 0
                || avcodec_open2(e->video, codec, NULL) < 0) {
            avcodec_free_context(&e->video);
            e->videoIndex = -1;
        } else {
            e->width = e->video->width;
            e->height = e->video->height;
            AVRational rate = stream->avg_frame_rate.num ? stream->avg_frame_rate : stream->r_frame_rate;
            e->fps = rate.den ? av_q2d(rate) : 0;
        }
    }
    if (e->videoIndex < 0 && av_find_best_stream(e->format, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0) < 0) {
        engine_close(e);
        return NULL;
    }
    e->duration = e->format->duration > 0 ? e->format->duration / (double) AV_TIME_BASE : 0;
    e->bottomUp = bottomUp;
    e->packet = av_packet_alloc();
    e->frame = av_frame_alloc();
    e->rate = 1.0;
    e->stopTime = -1;
    e->volume = 1.0f;
    if (e->width > 0) {
        e->decoded = av_calloc((size_t) e->width * e->height, sizeof(uint32_t));
        e->pixels = av_calloc((size_t) e->width * e->height, sizeof(uint32_t));
    }
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->changed, NULL);
    return e;
}

/* Decodes the next video frame into decoded; 0 at the end. Not under lock. */
static int decodeNext(Engine *e) {
    if (e->videoIndex < 0) {
        /* without video the clock simply runs to the end */
        if (e->decodedAll) {
            return 0;
        }
        e->decodedAll = 1;
        e->decodedTime = e->duration;
        return 1;
    }
    for (;;) {
        int ret = avcodec_receive_frame(e->video, e->frame);
        if (ret == 0) {
            AVStream *stream = e->format->streams[e->videoIndex];
            int64_t pts = e->frame->best_effort_timestamp;
            if (pts == AV_NOPTS_VALUE) pts = 0;
            if (stream->start_time != AV_NOPTS_VALUE) pts -= stream->start_time;
            e->decodedTime = pts * av_q2d(stream->time_base);
            e->scaler = sws_getCachedContext(e->scaler, e->frame->width, e->frame->height, e->frame->format,
                    e->width, e->height, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
            uint8_t *planes[1] = {(uint8_t *) e->decoded};
            int strides[1] = {e->width * 4};
            if (e->bottomUp) {
                planes[0] += (size_t) (e->height - 1) * e->width * 4;
                strides[0] = -strides[0];
            }
            sws_scale(e->scaler, (const uint8_t *const *) e->frame->data, e->frame->linesize, 0,
                    e->frame->height, planes, strides);
            av_frame_unref(e->frame);
            return 1;
        } else if (ret == AVERROR_EOF) {
            return 0;
        }
        /* the decoder wants more */
        int read = av_read_frame(e->format, e->packet);
        if (read < 0) {
            avcodec_send_packet(e->video, NULL);
        } else {
            if (e->packet->stream_index == e->videoIndex) {
                avcodec_send_packet(e->video, e->packet);
            }
            av_packet_unref(e->packet);
        }
    }
}

/* under lock */
static void present(Engine *e) {
    if (e->videoIndex >= 0) {
        memcpy(e->pixels, e->decoded, (size_t) e->width * e->height * 4);
        e->frameTime = e->decodedTime;
        e->newFrame = 1;
    }
}

static void callFrame(Engine *e) {
    if (e->videoIndex >= 0 && e->onFrame) e->onFrame(e);
}

/* Moves to the first frame at or after time and presents it. Not under lock. */
static int seekTo(Engine *e, double time) {
    e->decodedAll = 0;
    if (e->videoIndex >= 0) {
        AVStream *stream = e->format->streams[e->videoIndex];
        int64_t ts = (int64_t) (time / av_q2d(stream->time_base));
        if (stream->start_time != AV_NOPTS_VALUE) ts += stream->start_time;
        av_seek_frame(e->format, e->videoIndex, ts, AVSEEK_FLAG_BACKWARD);
        avcodec_flush_buffers(e->video);
        double half = e->fps > 0 ? 0.5 / e->fps : 0;
        int got;
        while ((got = decodeNext(e)) && e->decodedTime + half < time) {
        }
        return got;
    }
    return 1;
}

static void *run(void *arg) {
    Engine *e = arg;
    pthread_mutex_lock(&e->lock);
    while (!e->quit) {
        if (e->seekPending) {
            double target = e->seekTarget;
            e->seekPending = 0;
            pthread_mutex_unlock(&e->lock);
            int got = seekTo(e, target);
            pthread_mutex_lock(&e->lock);
            if (e->seekPending) continue;
            e->base = target;
            e->wallStart = now();
            e->eom = !got;
            if (got) {
                present(e);
                pthread_mutex_unlock(&e->lock);
                callFrame(e);
                pthread_mutex_lock(&e->lock);
            }
            continue;
        }
        if (!e->playing || e->eom) {
            pthread_cond_wait(&e->changed, &e->lock);
            continue;
        }
        pthread_mutex_unlock(&e->lock);
        int got = decodeNext(e);
        pthread_mutex_lock(&e->lock);
        if (e->seekPending || e->quit) continue;
        /* As the frameworks do, the clock runs on to the end (or the stop time) and stands there,
         * and a seek plays on from there; repeat and the end of media are the Java side's. */
        int ended = !got || (e->stopTime >= 0 && e->decodedTime >= e->stopTime);
        if (ended) {
            e->decodedTime = got ? e->stopTime : e->duration;
        }
        /* the frame waits for its time on the clock; a pause stops the clock and the wait */
        while (!e->quit && !e->seekPending && (!e->playing || clockTime(e) < e->decodedTime)) {
            if (!e->playing) {
                pthread_cond_wait(&e->changed, &e->lock);
            } else {
                double wait = (e->decodedTime - clockTime(e)) / e->rate;
                double until = now() + fmin(wait, 0.05);
                struct timespec ts;
                clock_gettime(CLOCK_REALTIME, &ts);
                double real = ts.tv_sec + ts.tv_nsec / 1e9 + (until - now());
                ts.tv_sec = (time_t) real;
                ts.tv_nsec = (long) ((real - ts.tv_sec) * 1e9);
                pthread_cond_timedwait(&e->changed, &e->lock, &ts);
            }
        }
        if (e->quit || e->seekPending) continue;
        if (ended) {
            e->base = e->decodedTime;
            e->eom = 1;
            continue;
        }
        present(e);
        pthread_mutex_unlock(&e->lock);
        callFrame(e);
        pthread_mutex_lock(&e->lock);
    }
    pthread_mutex_unlock(&e->lock);
    return NULL;
}

void engine_preroll(Engine *e) {
    if (e->threadStarted) {
        return;
    }
    if (decodeNext(e)) {
        pthread_mutex_lock(&e->lock);
        present(e);
        e->base = e->decodedTime;
        pthread_mutex_unlock(&e->lock);
        callFrame(e);
        /* the first frame is shown; playing goes on from the next one */
    }
    e->threadStarted = 1;
    pthread_create(&e->thread, NULL, run, e);
}

void engine_close(Engine *e) {
    if (e == NULL) return;
    if (e->threadStarted) {
        pthread_mutex_lock(&e->lock);
        e->quit = 1;
        pthread_cond_broadcast(&e->changed);
        pthread_mutex_unlock(&e->lock);
        pthread_join(e->thread, NULL);
    }
    if (e->packet) {
        pthread_mutex_destroy(&e->lock);
        pthread_cond_destroy(&e->changed);
    }
    avcodec_free_context(&e->video);
    sws_freeContext(e->scaler);
    av_packet_free(&e->packet);
    av_frame_free(&e->frame);
    avformat_close_input(&e->format);
    av_free(e->decoded);
    av_free(e->pixels);
    av_free(e);
}

void engine_play(Engine *e) {
    pthread_mutex_lock(&e->lock);
    if (!e->playing && !e->eom) {
        e->playing = 1;
        e->wallStart = now();
        pthread_cond_broadcast(&e->changed);
    }
    pthread_mutex_unlock(&e->lock);
}

void engine_pause(Engine *e) {
    pthread_mutex_lock(&e->lock);
    e->base = clockTime(e);
    e->playing = 0;
    pthread_cond_broadcast(&e->changed);
    pthread_mutex_unlock(&e->lock);
}

double engine_time(Engine *e) {
    pthread_mutex_lock(&e->lock);
    double time = clockTime(e);
    pthread_mutex_unlock(&e->lock);
    return (e->duration > 0 && time > e->duration) ? e->duration : time;
}

void engine_seek(Engine *e, double time) {
    pthread_mutex_lock(&e->lock);
    e->seekPending = 1;
    e->seekTarget = time;
    e->base = time;
    e->wallStart = now();
    e->eom = 0;
    pthread_cond_broadcast(&e->changed);
    pthread_mutex_unlock(&e->lock);
}

void engine_set_rate(Engine *e, double rate) {
    pthread_mutex_lock(&e->lock);
    e->base = clockTime(e);
    e->wallStart = now();
    e->rate = rate > 0 ? rate : e->rate;
    pthread_cond_broadcast(&e->changed);
    pthread_mutex_unlock(&e->lock);
}

void engine_set_stop_time(Engine *e, double time) {
    pthread_mutex_lock(&e->lock);
    e->stopTime = isinf(time) ? -1 : time;
    pthread_mutex_unlock(&e->lock);
}

int engine_copy_frame(Engine *e, uint32_t *out, int count) {
    pthread_mutex_lock(&e->lock);
    int copied = 0;
    if (e->pixels != NULL && count >= e->width * e->height) {
        memcpy(out, e->pixels, (size_t) e->width * e->height * 4);
        e->newFrame = 0;
        copied = 1;
    }
    pthread_mutex_unlock(&e->lock);
    return copied;
}

const char *engine_codec_tag(enum AVCodecID id, int quickTimeNames) {
    static const struct { enum AVCodecID id; const char *dshow, *quickTime; } names[] = {
        {AV_CODEC_ID_H264, "H264", "H.264"},
        {AV_CODEC_ID_H263, "H263", "H.263"},
        {AV_CODEC_ID_WMV3, "WMV3", "Windows Media Video 9"},
        {AV_CODEC_ID_THEORA, "THEO", "Theora"},
        {AV_CODEC_ID_MJPEG, "MJPG", "Photo - JPEG"},
        {AV_CODEC_ID_VP6F, "VP6F", "VP6"},
        {AV_CODEC_ID_VP6A, "VP6A", "VP6 Alpha"},
        {AV_CODEC_ID_PCM_S16LE, "PCM", "16-bit Integer (Little Endian)"},
        {AV_CODEC_ID_MP3, "MP3", "MPEG Layer 3"},
        {AV_CODEC_ID_MP2, "MP2", "MPEG Layer 2"},
        {AV_CODEC_ID_AAC, "AAC", "AAC"},
        {AV_CODEC_ID_VORBIS, "VORBIS", "Vorbis"},
        {AV_CODEC_ID_WMAV2, "WMA2", "WMA2"},
        {AV_CODEC_ID_WMAPRO, "WMA3", "Windows Media Audio 9"},
    };
    for (size_t i = 0; i < sizeof(names) / sizeof(names[0]); i++) {
        if (names[i].id == id) {
            return quickTimeNames ? names[i].quickTime : names[i].dshow;
        }
    }
    return avcodec_get_name(id);
}

int engine_tracks(Engine *e, AVStream **tracks, int max, int withText) {
    int count = 0;
    for (unsigned i = 0; i < e->format->nb_streams && count < max; i++) {
        enum AVMediaType type = e->format->streams[i]->codecpar->codec_type;
        if (type == AVMEDIA_TYPE_VIDEO || type == AVMEDIA_TYPE_AUDIO || (withText && type == AVMEDIA_TYPE_SUBTITLE)) {
            tracks[count++] = e->format->streams[i];
        }
    }
    return count;
}
