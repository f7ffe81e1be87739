/*
 * Stand-in for a sound card, for machines that have none: an ALSA external PCM plugin (type
 * "clocked") that takes the samples at the stream's own rate by the system clock and discards
 * them. A write blocks while its buffer is full, as a card's does, draining waits for what is
 * queued, and a stream that runs dry runs over at its stop threshold. It offers only what Java
 * Sound's lines and GStreamer's alsasink open: interleaved writes, no mixing, no resampling.
 * .asoundrc beside it puts ALSA's "file" plugin in front, which copies what is played.
 */
#include <alsa/asoundlib.h>
#include <alsa/pcm_external.h>
#include <stdlib.h>
#include <sys/timerfd.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    snd_pcm_ioplug_t io;
    double since;               /* when the frames counted in played began to play */
    snd_pcm_uframes_t played;   /* frames played since then */
    snd_pcm_uframes_t stopThreshold;
} Clocked;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* the frames from here on play from now */
static void restart(Clocked *c) {
    c->since = now();
    c->played = 0;
}

/* the period's tick wakes a writer that waits for room */
static void tick(Clocked *c, int on) {
    struct itimerspec period = { { 0, 0 }, { 0, 0 } };
    if (on) {
        long ns = (long) (1e9 * c->io.period_size / c->io.rate);
        period.it_interval.tv_sec = period.it_value.tv_sec = ns / 1000000000;
        period.it_interval.tv_nsec = period.it_value.tv_nsec = ns % 1000000000;
    }
    timerfd_settime(c->io.poll_fd, 0, &period, NULL);
}

static int clocked_start(snd_pcm_ioplug_t *io) {
    restart(io->private_data);
    tick(io->private_data, 1);
    return 0;
}

static int clocked_stop(snd_pcm_ioplug_t *io) {
    tick(io->private_data, 0);
    return 0;
}

static int clocked_pause(snd_pcm_ioplug_t *io, int enable) {
    if (!enable) {
        restart(io->private_data);
    }
    tick(io->private_data, !enable);
    return 0;
}

static int clocked_sw_params(snd_pcm_ioplug_t *io, snd_pcm_sw_params_t *params) {
    return snd_pcm_sw_params_get_stop_threshold(params, &((Clocked *) io->private_data)->stopThreshold);
}

/* where the card is in its buffer: as far as the clock says, but no further than what is queued */
static snd_pcm_sframes_t clocked_pointer(snd_pcm_ioplug_t *io) {
    Clocked *c = io->private_data;
    if (io->state == SND_PCM_STATE_RUNNING || io->state == SND_PCM_STATE_DRAINING) {
        snd_pcm_uframes_t due = (snd_pcm_uframes_t) ((now() - c->since) * io->rate) - c->played;
        snd_pcm_uframes_t queued = snd_pcm_ioplug_hw_avail(io, io->hw_ptr, io->appl_ptr);
        /* a whole buffer at once would look like no move at all */
        if (due >= io->buffer_size) {
            due = io->buffer_size - 1;
        }
        if (due >= queued) {
            restart(c);
            if (io->buffer_size >= c->stopThreshold) {
                return -EPIPE;
            }
            return (io->hw_ptr + queued) % io->buffer_size;
        }
        c->played += due;
        return (io->hw_ptr + due) % io->buffer_size;
    }
    return io->hw_ptr % io->buffer_size;
}

static snd_pcm_sframes_t clocked_transfer(snd_pcm_ioplug_t *io, const snd_pcm_channel_area_t *areas,
        snd_pcm_uframes_t offset, snd_pcm_uframes_t size) {
    return size;
}

static int clocked_poll_revents(snd_pcm_ioplug_t *io, struct pollfd *pfds, unsigned int nfds,
        unsigned short *revents) {
    uint64_t ticks;
    *revents = 0;
    if (pfds[0].revents & POLLIN) {
        if (read(io->poll_fd, &ticks, sizeof(ticks)) < 0) {
            /* nothing to clear */
        }
        *revents = snd_pcm_avail_update(io->pcm) > 0 ? POLLOUT : 0;
    }
    return 0;
}

static int clocked_close(snd_pcm_ioplug_t *io) {
    close(io->poll_fd);
    free(io->private_data);
    return 0;
}

static const snd_pcm_ioplug_callback_t callbacks = {
    .start = clocked_start,
    .stop = clocked_stop,
    .pause = clocked_pause,
    .sw_params = clocked_sw_params,
    .pointer = clocked_pointer,
    .transfer = clocked_transfer,
    .poll_revents = clocked_poll_revents,
    .close = clocked_close,
};

SND_PCM_PLUGIN_DEFINE_FUNC(clocked) {
    static const unsigned int access[] = { SND_PCM_ACCESS_RW_INTERLEAVED };
    static const unsigned int formats[] = {
        SND_PCM_FORMAT_U8, SND_PCM_FORMAT_S8, SND_PCM_FORMAT_S16_LE, SND_PCM_FORMAT_S32_LE,
        SND_PCM_FORMAT_FLOAT_LE
    };
    Clocked *c;
    int err;
    if (stream != SND_PCM_STREAM_PLAYBACK) {
        return -EINVAL;
    }
    c = calloc(1, sizeof(Clocked));
    c->io.version = SND_PCM_IOPLUG_VERSION;
    c->io.name = "Sound card stand-in";
    c->io.callback = &callbacks;
    c->io.private_data = c;
    c->io.poll_fd = timerfd_create(CLOCK_MONOTONIC, TFD_NONBLOCK | TFD_CLOEXEC);
    c->io.poll_events = POLLIN;
    err = snd_pcm_ioplug_create(&c->io, name, stream, mode);
    if (err < 0) {
        close(c->io.poll_fd);
        free(c);
        return err;
    }
    snd_pcm_ioplug_set_param_list(&c->io, SND_PCM_IOPLUG_HW_ACCESS, 1, access);
    snd_pcm_ioplug_set_param_list(&c->io, SND_PCM_IOPLUG_HW_FORMAT, 5, formats);
    snd_pcm_ioplug_set_param_minmax(&c->io, SND_PCM_IOPLUG_HW_CHANNELS, 1, 8);
    snd_pcm_ioplug_set_param_minmax(&c->io, SND_PCM_IOPLUG_HW_RATE, 8000, 192000);
    snd_pcm_ioplug_set_param_minmax(&c->io, SND_PCM_IOPLUG_HW_PERIODS, 2, 64);
    snd_pcm_ioplug_set_param_minmax(&c->io, SND_PCM_IOPLUG_HW_BUFFER_BYTES, 1024, 4 * 1024 * 1024);
    *pcmp = c->io.pcm;
    return 0;
}

SND_PCM_PLUGIN_SYMBOL(clocked);
