package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * Decodes compressed video packets into frames. While decoding only, a frame is decoded to keep
 * the decoder's state but not converted for display.
 */
public abstract class VideoDecoder extends Decoder<CompressedVideoData, VideoFrameData> {

    /**
     * Subclasses read this flag to skip converting decoded frames for display.
     */
    protected boolean isDecodingOnly = false;

    void setDecodingOnly(boolean decodingOnly) {
        isDecodingOnly = decodingOnly;
    }

    /**
     * Releases what the decoder holds; it is not used afterwards.
     */
    public abstract void dispose();
}
