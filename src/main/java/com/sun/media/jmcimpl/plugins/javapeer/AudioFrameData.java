/*
 * Pairs decoded PCM bytes with the AudioFormat that describes them and a media time in seconds.
 */
package com.sun.media.jmcimpl.plugins.javapeer;

import javax.sound.sampled.AudioFormat;

/**
 * Decoded audio: PCM bytes in the given format.
 */
public class AudioFrameData extends MediaData {

    private final AudioFormat format;
    private final byte[] data;

    public AudioFrameData(AudioFormat format, byte[] data, double time) {
        super(time);
        this.format = format;
        this.data = data;
    }

    public AudioFormat getFormat() {
        return format;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
