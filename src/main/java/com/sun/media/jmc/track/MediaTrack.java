package com.sun.media.jmc.track;

import com.sun.media.jmc.type.EncodingType;

/**
 * One track of a media: its encoding and a name.
 */
public abstract class MediaTrack {

    private final EncodingType encodingType;
    private final String name;

    /**
     * No equals or hashCode, so tracks compare by identity.
     */
    protected MediaTrack(EncodingType encodingType, String name) {
        this.encodingType = encodingType;
        this.name = name;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }

    public String getName() {
        return name;
    }
}
