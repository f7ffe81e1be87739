package com.sun.media.jmcimpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads what reached the sound card stand-in (stubs/alsa), in the file that AUDIO_OUT names: the
 * samples in the format in which the line was opened, for the Java player 16-bit little-endian.
 */
public class AudioOut {

    public static File file() {
        // AUDIO_OUT must be set; new File(null) throws NullPointerException.
        return new File(System.getenv("AUDIO_OUT"));
    }

    public static short[] read() throws IOException {
        byte[] data = Files.readAllBytes(file().toPath());
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the second byte is the high one; an odd last byte is dropped.
            samples[i] = (short) ((data[2 * i + 1] << 8) | (data[2 * i] & 0xff));
        }
        return samples;
    }

    /**
     * Samples of one channel out of interleaved ones.
     */
    public static short[] channel(short[] samples, int channel, int channels) {
        // An incomplete last frame is dropped; channel counts from 0.
        short[] out = new short[samples.length / channels];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples[i * channels + channel];
        }
        return out;
    }

    /**
     * The frequency, in steps of 10 Hz from 100 to 2000 Hz, with the most power.
     */
    public static int dominantFrequency(short[] samples, float sampleRate) {
        int best = 0;
        double bestPower = -1;
        for (int f = 100; f <= 2000; f += 10) {
            // Phase step per sample: 440 Hz at 44100 Hz gives about 0.0627 rad.
            double w = 2 * Math.PI * f / sampleRate;
            double re = 0;
            double im = 0;
            for (int i = 0; i < samples.length; i++) {
                re += samples[i] * Math.cos(w * i);
                im += samples[i] * Math.sin(w * i);
            }
            // Strictly greater keeps the lowest frequency on ties, so no samples at all give 100.
            if (re * re + im * im > bestPower) {
                bestPower = re * re + im * im;
                best = f;
            }
        }
        return best;
    }
}
