package com.sun.media.jmc.event;

/**
 * Tells that playback started, stopped, reached its end or began another pass.
 */
public class MediaStateEvent extends MediaEvent {

    public enum MediaState {
        /**
         * Each state matches one MediaStateListener method: STARTED to playerStarted, and STOPPED,
         * END_OF_MEDIA and REPEAT likewise.
         */
        STARTED,
        STOPPED,
        END_OF_MEDIA,
        REPEAT
    }

    private final MediaState mediaState;

    public MediaStateEvent(double time, String description, Object source, MediaState mediaState) {
        super(time, description, source);
        this.mediaState = mediaState;
    }

    public MediaState getMediaState() {
        return mediaState;
    }
}
