package com.sun.media.jmc.event;

/**
 * Tells that a new video frame is ready to paint, or that the way it is drawn changed.
 */
public class VideoRendererEvent extends MediaEvent {

    private final int value;

    public VideoRendererEvent(double time, String description, Object source, int value) {
        super(time, description, source);
        // MediaView repaints on any such event without reading this value.
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
