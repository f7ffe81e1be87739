package com.sun.media.jmc;

/**
 * Base of the media exceptions. It is unchecked, so peers may throw it from any operation.
 */
public class MediaException extends RuntimeException {

    /**
     * The four constructors mirror those of RuntimeException, so subclasses can pass a message, a
     * cause or both.
     */
    public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MediaException(Throwable cause) {
        super(cause);
    }
}
