package com.sun.media.jmc.event;

/**
 * Tells how far, in seconds of media, the download has come.
 */
public class BufferDownloadedProgressChangedEvent extends MediaEvent {

    private final double progressTime;

    public BufferDownloadedProgressChangedEvent(double time, String description, Object source, double progressTime) {
        super(time, description, source);
        // Distinct from getTime, which is when the event happened, not how far the download came.
        this.progressTime = progressTime;
    }

    public double getProgressTime() {
        return progressTime;
    }
}
