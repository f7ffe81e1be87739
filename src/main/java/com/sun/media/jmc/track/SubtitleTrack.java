/*
 * Adds one fixed language to the encoding and name kept by MediaTrack; the constructor stores it
 * unchecked, so getLanguage may return null.
 */
package com.sun.media.jmc.track;

import com.sun.media.jmc.type.EncodingType;

import java.util.Locale;

/**
 * A subtitle track in one language.
 */
public class SubtitleTrack extends MediaTrack {

    private final Locale language;

    public SubtitleTrack(EncodingType encodingType, String name, Locale language) {
        super(encodingType, name);
        this.language = language;
    }

    public Locale getLanguage() {
        return language;
    }
}
