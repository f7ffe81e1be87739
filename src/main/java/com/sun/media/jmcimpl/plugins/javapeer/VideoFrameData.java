/*
 * Pairs one decoded image with its media time in seconds; getImage returns the stored image
 * itself, not a copy.
 */
package com.sun.media.jmcimpl.plugins.javapeer;

import java.awt.image.BufferedImage;

/**
 * A decoded video frame.
 */
public class VideoFrameData extends MediaData {

    private final BufferedImage image;

    public VideoFrameData(double time, BufferedImage image) {
        super(time);
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }
}
