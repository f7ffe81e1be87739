package com.sun.media.jmc.event;

import java.util.EventObject;

/**
 * Base of all media events: the media time at which it happened and a short description.
 */
public class MediaEvent extends EventObject {

    private final double time;
    private final String description;

    public MediaEvent(double time, String description, Object source) {
        // EventObject rejects a null source, so every media event needs one.
        super(source);
        // Media time in seconds, not wall-clock time.
        this.time = time;
        this.description = description;
    }

    public double getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }
}
