package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * A piece of media that passes from parser to decoder to renderer, stamped with its media time
 * in seconds.
 */
public class MediaData {

    /**
     * Seconds of media time; not final, so subclasses can change it.
     */
    protected double time;

    public MediaData(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }
}
