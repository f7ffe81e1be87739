package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * One named value that a parser found in the media, such as "duration" or "width".
 */
public class Metadata {

    private final String key;
    /**
     * Stored as given, of any type, null included.
     */
    private final Object value;

    public Metadata(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
