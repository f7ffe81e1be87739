package com.sun.medialib.codec.mpad;

/**
 * A decoding failure; the state tells which (see Constants).
 */
public class MPADException extends Exception {

    private final int state;

    public MPADException(int state) {
        // The message names the same state number that getState returns.
        super("MPEG audio decoder state " + state);
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
