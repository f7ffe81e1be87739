package com.sun.media.jmc.event;

/**
 * Tells that the duration of the media became known or changed.
 */
public class DurationChangedEvent extends MediaEvent {

    private final double duration;

    public DurationChangedEvent(double time, String description, Object source, double duration) {
        super(time, description, source);
        // In seconds; may be positive infinity, as GSTUtils.toSeconds gives for an unknown length.
        this.duration = duration;
    }

    public double getDuration() {
        return duration;
    }
}
