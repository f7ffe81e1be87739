package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * One packet of compressed audio as the parser read it from its track.
 */
public class CompressedAudioData extends MediaData {

    private final int track;
    private final byte[] data;

    public CompressedAudioData(double time, int track, byte[] data) {
        super(time);
        this.track = track;
        // The array is kept as given, not copied, so the caller must not reuse it.
        this.data = data;
    }

    public int getTrack() {
        return track;
    }

    public byte[] getData() {
        return data;
    }
}
