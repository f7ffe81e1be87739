package com.sun.media.jmc.type;

/**
 * The encoding of a track, with the description that the decoder gave it.
 */
public class EncodingType {

    public enum Encoding {
        AAC,
        H263,
        H264,
        MJPEG,
        MPEG1AUDIO,
        MPEG1LAYER3,
        MPEG2AUDIO,
        MPEG4AUDIO,
        PCM,
        THEORA,
        VORBIS,
        VP6,
        WMAUDIO8,
        WMAUDIO9,
        WMVIDEO9,
        CUSTOM
    }

    private final Encoding encoding;
    private final String description;

    public EncodingType(Encoding encoding, String description) {
        this.encoding = encoding;
        // No equals, so two types with the same encoding compare by identity.
        this.description = description;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * The description, which is what format matching reads.
     */
    @Override
    public String toString() {
        // May be null; DShowEncodings puts a format code or filter name here for custom encodings.
        return description;
    }
}
