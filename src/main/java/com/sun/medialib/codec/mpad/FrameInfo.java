package com.sun.medialib.codec.mpad;

/**
 * What a frame header tells: where the header starts in the data given to the decoder, the
 * frame's length in bytes, the MPEG id (1 for MPEG-1, 2 for MPEG-2 and 2.5), the layer (1 to 3),
 * the channels, the sampling rate in Hz, the bit rate in kbit/s and the samples per channel.
 */
public class FrameInfo {

    int headerOffset;
    /**
     * Copied from Header.frameLength, so it counts the header bytes too.
     */
    int frameLength;
    int mpegId;
    int layerId;
    int numberOfChannels;
    int samplingRate;
    int bitRate;
    int numberOfSamples;

    public int getHeaderOffset() {
        return headerOffset;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public int getMpegId() {
        return mpegId;
    }

    public int getLayerId() {
        return layerId;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getNumberOfSamples() {
        return numberOfSamples;
    }

    /**
     * Overwrites every field of info; as all fields are ints, later changes to either object do
     * not reach the other.
     */
    void copyTo(FrameInfo info) {
        info.headerOffset = headerOffset;
        info.frameLength = frameLength;
        info.mpegId = mpegId;
        info.layerId = layerId;
        info.numberOfChannels = numberOfChannels;
        info.samplingRate = samplingRate;
        info.bitRate = bitRate;
        info.numberOfSamples = numberOfSamples;
    }
}
