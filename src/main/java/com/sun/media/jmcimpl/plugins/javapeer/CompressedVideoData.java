package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * One packet of compressed video as the parser read it from its track. The frame type is 1 for
 * a key frame, 2 for a delta frame and 0 when unknown.
 */
public class CompressedVideoData extends MediaData {

    private final int track;
    private final byte frameType;
    private final byte[] data;

    public CompressedVideoData(double time, int track, byte frameType, byte[] data) {
        super(time);
        this.track = track;
        this.frameType = frameType;
        // The array is kept as given, not copied; the frame type is stored without any check of
        // its value.
        this.data = data;
    }

    public int getTrack() {
        return track;
    }

    public byte getFrameType() {
        return frameType;
    }

    public byte[] getData() {
        return data;
    }
}
