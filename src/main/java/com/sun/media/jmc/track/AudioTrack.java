/*
 * Holds the fixed properties of one audio track on top of the encoding and name kept by
 * MediaTrack; all three are set once and only read back.
 */
package com.sun.media.jmc.track;

import com.sun.media.jmc.type.EncodingType;

import java.util.Locale;

/**
 * An audio track: channels, language and sample rate in Hz.
 */
public class AudioTrack extends MediaTrack {

    private final int channels;
    private final Locale language;
    private final float sampleRate;

    public AudioTrack(EncodingType encodingType, String name, int channels, Locale language,
            float sampleRate) {
        super(encodingType, name);
        // No argument is checked, so a null language or a zero sample rate is stored as given.
        this.channels = channels;
        this.language = language;
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public Locale getLanguage() {
        return language;
    }

    public float getSampleRate() {
        return sampleRate;
    }
}
