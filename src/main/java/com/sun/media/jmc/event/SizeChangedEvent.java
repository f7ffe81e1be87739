package com.sun.media.jmc.event;

import java.awt.Dimension;

/**
 * Tells that the size of the video frames changed.
 */
public class SizeChangedEvent extends MediaEvent {

    private final Dimension size;

    public SizeChangedEvent(double time, String description, Object source, Dimension size) {
        super(time, description, source);
        // Stored and returned as the same Dimension object, so changing it changes what every
        // listener sees.
        this.size = size;
    }

    public Dimension getSize() {
        return size;
    }
}
