/*
 * A small movie engine over FFmpeg, shared by the stand-ins for the DirectShow library "jmc" and
 * the CoreVideo library "CoreVideoSupport": it opens a medium with libavformat, describes its
 * streams, decodes its video with libavcodec into RGB ints (libswscale), and presents the frames
 * on a media clock of its own, on a thread of its own. It plays no sound: volume and balance are
 * only kept.
 */
#ifndef AVENGINE_H
#define AVENGINE_H

#include <pthread.h>
#include <stdint.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

typedef struct Engine Engine;

struct Engine {
    AVFormatContext *format;
    int videoIndex;             /* -1 without video */
    AVCodecContext *video;
    struct SwsContext *scaler;
    AVPacket *packet;
    AVFrame *frame;
    int width, height;
    double fps, duration;       /* seconds */
    int bottomUp;               /* rows of the frames from the bottom, as DIBs are */

    pthread_mutex_t lock;
    pthread_cond_t changed;
    pthread_t thread;
    int threadStarted, quit;
    int playing, eom;               /* eom: the clock stands at the end, or the stop time */
    double base, wallStart, rate;   /* the clock: base + (now - wallStart) * rate while it runs */
    double stopTime;                /* < 0: the end */
    int seekPending;
    double seekTarget;
    float volume, balance;

    uint32_t *decoded;          /* the frame decoded last */
    double decodedTime;
    int decodedAll;             /* without video: the clock has been let run to the end */
    uint32_t *pixels;           /* the frame presented, under lock */
    double frameTime;
    int newFrame;

    void *user;
    void (*onFrame)(Engine *e);
};

/* Opens url, or reads through io when it is not NULL; NULL when the medium has nothing to play. */
Engine *engine_open(const char *url, AVIOContext *io, int bottomUp);
void engine_close(Engine *e);
/* Decodes and presents the first frame, then starts the engine's thread. */
void engine_preroll(Engine *e);
void engine_play(Engine *e);
void engine_pause(Engine *e);
double engine_time(Engine *e);
void engine_seek(Engine *e, double time);
void engine_set_rate(Engine *e, double rate);
void engine_set_stop_time(Engine *e, double time);
/* Copies the presented frame, clearing newFrame; 0 when there is none. */
int engine_copy_frame(Engine *e, uint32_t *out, int count);
/* The video and audio streams, and the subtitle ones with withText, in the medium's order. */
int engine_tracks(Engine *e, AVStream **tracks, int max, int withText);
/* The name of a stream's codec in the words of the platform's framework. */
const char *engine_codec_tag(enum AVCodecID id, int quickTimeNames);

#endif
