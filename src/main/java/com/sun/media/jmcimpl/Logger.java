package com.sun.media.jmcimpl;

/**
 * The type of the peers' log fields. Logging is switched off, so those fields stay null.
 */
public final class Logger {

    /**
     * Never instantiated; only the type is used, for the null log fields.
     */
    private Logger() {
    }
}
