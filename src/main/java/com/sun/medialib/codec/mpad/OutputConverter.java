/*
 * Converts float samples, with 1.0 at full scale, into 16-bit signed big-endian PCM, high byte
 * first; both convert methods round and clip each sample through toShort, one writing a single
 * channel and one interleaving two.
 */
package com.sun.medialib.codec.mpad;

/**
 * Turns synthesized samples (full scale at 1.0) into 16-bit signed big-endian PCM, rounded and
 * clipped.
 */
public class OutputConverter {

    private OutputConverter() {
    }

    private static int toShort(float sample) {
        // Scales and rounds: 0.5 gives 16384, while 1.0 gives 32768, which the next line clips to
        // 32767.
        int value = Math.round(sample * 32768.0f);
        return (value > 32767) ? 32767 : (value < -32768) ? -32768 : value;
    }

    public static void convert(byte[] pcm, int pcmOffset, float[] samples, int samplesOffset, int count) {
        for (int i = 0; i < count; i++) {
            int value = toShort(samples[samplesOffset + i]);
            // High byte first: -1 gives 0xff 0xff and 256 gives 0x01 0x00.
            pcm[pcmOffset++] = (byte) (value >> 8);
            pcm[pcmOffset++] = (byte) value;
        }
    }

    /**
     * Interleaves the two channels, left first.
     */
    public static void convert(byte[] pcm, int pcmOffset, float[] left, int leftOffset,
            float[] right, int rightOffset, int count) {
        // Each sample pair takes four bytes, so pcm needs 4 * count bytes from pcmOffset.
        for (int i = 0; i < count; i++) {
            int value = toShort(left[leftOffset + i]);
            pcm[pcmOffset++] = (byte) (value >> 8);
            pcm[pcmOffset++] = (byte) value;
            value = toShort(right[rightOffset + i]);
            pcm[pcmOffset++] = (byte) (value >> 8);
            pcm[pcmOffset++] = (byte) value;
        }
    }
}
