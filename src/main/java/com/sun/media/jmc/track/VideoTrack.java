/*
 * Holds the fixed properties of one video track on top of the encoding and name kept by
 * MediaTrack; the shorter constructor delegates to the full one.
 */
package com.sun.media.jmc.track;

import com.sun.media.jmc.type.EncodingType;

import java.awt.Dimension;

/**
 * A video track: frame size, frames a second and whether its frames carry alpha.
 */
public class VideoTrack extends MediaTrack {

    private final Dimension frameSize;
    private final float frameRate;
    private final boolean hasAlphaChannel;

    public VideoTrack(EncodingType encodingType, String name, Dimension frameSize, float frameRate,
            boolean hasAlphaChannel) {
        super(encodingType, name);
        // The Dimension is stored without a copy, so a later change to the caller's object shows
        // up in getFrameSize.
        this.frameSize = frameSize;
        this.frameRate = frameRate;
        this.hasAlphaChannel = hasAlphaChannel;
    }

    /**
     * Passes false, so tracks built with this form always report no alpha channel.
     */
    public VideoTrack(EncodingType encodingType, String name, Dimension frameSize, float frameRate) {
        this(encodingType, name, frameSize, frameRate, false);
    }

    public Dimension getFrameSize() {
        return frameSize;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public boolean hasAlphaChannel() {
        return hasAlphaChannel;
    }
}
