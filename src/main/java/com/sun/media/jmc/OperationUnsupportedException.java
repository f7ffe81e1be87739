package com.sun.media.jmc;

/**
 * The requested operation is not available for this media or peer.
 */
public class OperationUnsupportedException extends MediaException {

    /**
     * Without a message, the exception type alone tells the caller the operation is unavailable.
     */
    public OperationUnsupportedException() {
        super();
    }

    public OperationUnsupportedException(String message) {
        super(message);
    }
}
