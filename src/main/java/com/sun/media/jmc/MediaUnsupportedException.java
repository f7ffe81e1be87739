package com.sun.media.jmc;

/**
 * The media can be reached, but no provider can handle its format.
 */
public class MediaUnsupportedException extends MediaException {

    /**
     * Takes either a message or a cause, never both.
     */
    public MediaUnsupportedException(String message) {
        super(message);
    }

    public MediaUnsupportedException(Throwable cause) {
        super(cause);
    }
}
