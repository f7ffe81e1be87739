package com.sun.media.jmc;

/**
 * The media has a known format, but its content is damaged.
 */
public class MediaCorruptedException extends MediaException {

    /**
     * Carries only a message, so no underlying error is chained as a cause.
     */
    public MediaCorruptedException(String message) {
        super(message);
    }
}
