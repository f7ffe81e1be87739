/*
 * Stand-in for the JNI library "on2_decoder", the codec vendor's VP6 decoder behind
 * com.sun.media.jmcimpl.plugins.on2.ON2DecoderEngine, which cannot be had. It hands the work to
 * FFmpeg: libavcodec decodes VP6 ("vp6f", or "vp6a" for the alpha kind) and libswscale turns each
 * frame into the ints, 0xAARRGGBB, that nativeGetNextFrame fills.
 *
 * A packet is what FlvParser.getData builds for a video tag: the frame type and codec byte, then
 * the VP6 tag body, whose first byte is the size adjustment that FFmpeg takes as extradata.
 */
#include <jni.h>
#include <stdint.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define FLV_CODEC_VP6 4
#define FLV_CODEC_VP6_ALPHA 5

typedef struct {
    AVCodecContext *codec;
    AVPacket *packet;
    AVFrame *frame;
    int hasFrame;           /* a decoded frame not yet fetched */
    struct SwsContext *scaler;
} Decoder;

JNIEXPORT jlong JNICALL Java_com_sun_media_jmcimpl_plugins_on2_ON2DecoderEngine_nativeInitON2DecoderLibrary
        (JNIEnv *env, jobject self) {
    Decoder *d = av_mallocz(sizeof(Decoder));
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    return (jlong) (intptr_t) d;
}

/* The codec is opened with the first packet, which tells which kind of VP6 it is. */
static int openCodec(Decoder *d, int codecId, uint8_t adjustment) {
    const AVCodec *codec = avcodec_find_decoder(codecId == FLV_CODEC_VP6_ALPHA ? AV_CODEC_ID_VP6A : AV_CODEC_ID_VP6F);
    if (codec == NULL) {
        return 0;
    }
    d->codec = avcodec_alloc_context3(codec);
    d->codec->extradata = av_mallocz(1 + AV_INPUT_BUFFER_PADDING_SIZE);
    d->codec->extradata[0] = adjustment;
    d->codec->extradata_size = 1;
    if (avcodec_open2(d->codec, codec, NULL) < 0) {
        avcodec_free_context(&d->codec);
        return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_sun_media_jmcimpl_plugins_on2_ON2DecoderEngine_nativeDecode
        (JNIEnv *env, jobject self, jlong ptr, jbyteArray data, jint offset, jint count) {
    Decoder *d = (Decoder *) (intptr_t) ptr;
    if (d == NULL || count < 3) {
        return;
    }
    jbyte header[2];
    (*env)->GetByteArrayRegion(env, data, offset, 2, header);
    if (d->codec == NULL && !openCodec(d, header[0] & 0x0f, (uint8_t) header[1])) {
        return;
    }
    if (av_new_packet(d->packet, count - 2) < 0) {
        return;
    }
    (*env)->GetByteArrayRegion(env, data, offset + 2, count - 2, (jbyte *) d->packet->data);
    if (avcodec_send_packet(d->codec, d->packet) == 0) {
        /* receiving clears the frame it is given, so each one goes to a spare first */
        AVFrame *received = av_frame_alloc();
        while (avcodec_receive_frame(d->codec, received) == 0) {
            av_frame_unref(d->frame);
            av_frame_move_ref(d->frame, received);
            d->hasFrame = 1;
        }
        av_frame_free(&received);
    }
    av_packet_unref(d->packet);
}

JNIEXPORT jboolean JNICALL Java_com_sun_media_jmcimpl_plugins_on2_ON2DecoderEngine_nativeGetNextFrame
        (JNIEnv *env, jobject self, jlong ptr, jintArray buf) {
    Decoder *d = (Decoder *) (intptr_t) ptr;
    if (d == NULL || !d->hasFrame) {
        return JNI_FALSE;
    }
    int width = d->frame->width;
    int height = d->frame->height;
    if ((*env)->GetArrayLength(env, buf) < width * height) {
        return JNI_FALSE;
    }
    d->scaler = sws_getCachedContext(d->scaler, width, height, d->frame->format,
            width, height, AV_PIX_FMT_BGRA, SWS_POINT, NULL, NULL, NULL);
    jint *pixels = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
    uint8_t *planes[1] = {(uint8_t *) pixels};
    int strides[1] = {width * 4};
    sws_scale(d->scaler, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, height, planes, strides);
    (*env)->ReleasePrimitiveArrayCritical(env, buf, pixels, 0);
    d->hasFrame = 0;
    return JNI_TRUE;
}
