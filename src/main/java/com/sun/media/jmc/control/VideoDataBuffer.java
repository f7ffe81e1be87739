package com.sun.media.jmc.control;

/**
 * A buffer that receives the pixels of a video frame in one of the formats.
 */
public interface VideoDataBuffer {

    public enum Format {
        /**
         * INT_RGB packs no alpha, so frames with an alpha channel need INT_ARGB to keep it.
         */
        INT_RGB,
        INT_ARGB
    }
}
