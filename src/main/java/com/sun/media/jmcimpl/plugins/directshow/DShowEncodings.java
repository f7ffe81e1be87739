package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.type.EncodingType;

import java.util.Locale;

/**
 * Maps the format codes that the native library gives each track (FOURCCs for video, format tags
 * for audio) to encodings. The descriptions are the names that DShowMedia matches.
 */
class DShowEncodings {

    /**
     * Each row is the code, the encoding and the description. Two codes can map to one encoding,
     * as the two H.264 rows do.
     */
    private static final Object[][] videoEncodings = {
        {"H264", EncodingType.Encoding.H264, "H.264"},
        {"AVC1", EncodingType.Encoding.H264, "H.264"},
        {"H263", EncodingType.Encoding.H263, "H.263"},
        {"WMV3", EncodingType.Encoding.WMVIDEO9, "Windows Media Video 9"},
        {"THEO", EncodingType.Encoding.THEORA, "Theora"},
        {"MJPG", EncodingType.Encoding.MJPEG, "Motion JPEG"},
        {"VP6F", EncodingType.Encoding.VP6, "VP6"},
        {"VP6A", EncodingType.Encoding.VP6, "VP6 with alpha"},
    };

    private static final Object[][] audioEncodings = {
        {"PCM", EncodingType.Encoding.PCM, "16-bit Integer (Little Endian)"},
        {"MP3", EncodingType.Encoding.MPEG1LAYER3, "MPEG Layer 3"},
        {"MP2", EncodingType.Encoding.MPEG1AUDIO, "MPEG Layer 2"},
        {"AAC", EncodingType.Encoding.AAC, "AAC"},
        {"MP4A", EncodingType.Encoding.MPEG4AUDIO, "mp4a"},
        {"VORBIS", EncodingType.Encoding.VORBIS, "Vorbis"},
        {"WMA2", EncodingType.Encoding.WMAUDIO8, "WMA2"},
        {"WMA3", EncodingType.Encoding.WMAUDIO9, "Windows Media Audio 9"},
    };

    private DShowEncodings() {
    }

    /**
     * An unknown code keeps the code, or the filter's name when there is no code, as a custom
     * encoding.
     */
    private static EncodingType getEncType(Object[][] table, String encoding, String filterName) {
        for (Object[] row : table) {
            // Codes match regardless of case, so "avc1" finds the AVC1 row. A null code matches no
            // row, since equalsIgnoreCase returns false for null.
            if (((String) row[0]).equalsIgnoreCase(encoding)) {
                // A new EncodingType each call; rows are not shared between tracks.
                return new EncodingType((EncodingType.Encoding) row[1], (String) row[2]);
            }
        }
        // A null or empty code falls back to the filter name, which may itself be null.
        String description = (encoding == null || encoding.length() == 0) ? filterName : encoding;
        return new EncodingType(EncodingType.Encoding.CUSTOM, description);
    }

    static EncodingType getVideoEncType(String encoding, String filterName) {
        return getEncType(videoEncodings, encoding, filterName);
    }

    static EncodingType getAudioEncType(String encoding, String filterName) {
        return getEncType(audioEncodings, encoding, filterName);
    }

    static EncodingType getTextEncType(String encoding, String filterName) {
        // Text has no known codes, so every text track becomes a custom encoding.
        return getEncType(new Object[0][], encoding, filterName);
    }

    /**
     * The language as an ISO 639 code; null when the track names none.
     */
    static Locale getLocale(String language) {
        // new Locale lowercases the code, so "ENG" and "eng" give the same Locale.
        return (language == null || language.length() == 0) ? null : new Locale(language);
    }
}
