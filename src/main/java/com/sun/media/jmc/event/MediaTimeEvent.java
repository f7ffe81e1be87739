package com.sun.media.jmc.event;

/**
 * Tells that playback passed a notification time.
 */
public class MediaTimeEvent extends MediaEvent {

    public enum MediaPositionType {
        /**
         * The only position type; positions are media timestamps in seconds.
         */
        MEDIA_TIMESTAMP
    }

    private final MediaPositionType positionType;
    private final double notificationTime;

    public MediaTimeEvent(double time, String description, Object source,
            MediaPositionType positionType, double notificationTime) {
        super(time, description, source);
        this.positionType = positionType;
        // notificationTime is the registered value and can differ from getTime, the moment
        // playback actually passed it.
        this.notificationTime = notificationTime;
    }

    public MediaPositionType getPositionType() {
        return positionType;
    }

    /**
     * The registered time that was reached, as it was added, so it can be looked up again.
     */
    public double getNotificationTime() {
        return notificationTime;
    }
}
