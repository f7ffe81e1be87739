package com.sun.media.jmc;

/**
 * The media cannot be reached, e.g. the file is missing or the connection fails.
 */
public class MediaUnavailableException extends MediaException {

    /**
     * Both constructors take the cause that kept the source out of reach, so it stays chained.
     */
    public MediaUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public MediaUnavailableException(Throwable cause) {
        super(cause);
    }
}
