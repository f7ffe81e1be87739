/*
 * Static conversions for the GStreamer plugin. They rewrite file URIs into the form GStreamer
 * takes and map a stream's caps name, version and layer to an Encoding. A container MIME type is
 * mapped to a Container, and times are converted between nanoseconds and seconds. No method keeps
 * state, and the mapping methods return CUSTOM for any type they do not match.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;

import java.io.File;
import java.net.URI;

/**
 * Conversions between the values of GStreamer and those of the media API.
 */
class GSTUtils {

    private GSTUtils() {
    }

    /**
     * GStreamer takes file URIs only with an authority, as in "file:///tmp/a.ogv", while
     * File.toURI gives "file:/tmp/a.ogv". Other URIs are passed as they are.
     */
    static URI normalize(URI uri) {
        // The scheme test ignores case. Opaque URIs such as file:a.ogv skip this branch because
        // new File(uri) accepts only hierarchical URIs.
        if ("file".equalsIgnoreCase(uri.getScheme()) && !uri.isOpaque()) {
            return URI.create("file://" + new File(uri).toURI().getRawPath());
        }
        return uri;
    }

    /**
     * Maps the caps name of a stream, with its version and layer where they tell formats apart.
     */
    static EncodingType.Encoding getEncoding(GSTStreamInfo stream) {
        String mimeType = stream.getMimeType();
        int version = stream.getVersion();
        // Example: version 1 with layer 3 gives MPEG1LAYER3, and version 1 with layer 2 gives
        // MPEG1AUDIO. Versions 2 and 4 give AAC, and any other version gives CUSTOM.
        if ("audio/mpeg".equals(mimeType)) {
            if (version == 1) {
                return (stream.getLayer() == 3) ? EncodingType.Encoding.MPEG1LAYER3
                        : EncodingType.Encoding.MPEG1AUDIO;
            }
            return (version == 2 || version == 4) ? EncodingType.Encoding.AAC
                    : EncodingType.Encoding.CUSTOM;
        } else if ("audio/x-vorbis".equals(mimeType)) {
            return EncodingType.Encoding.VORBIS;
        } else if ("audio/x-raw".equals(mimeType) || "audio/x-raw-int".equals(mimeType)) {
            return EncodingType.Encoding.PCM;
        } else if ("audio/x-wma".equals(mimeType)) {
            // Version 2 maps to WMAUDIO8 and version 3 to WMAUDIO9; other versions become CUSTOM.
            return (version == 2) ? EncodingType.Encoding.WMAUDIO8
                    : (version == 3) ? EncodingType.Encoding.WMAUDIO9 : EncodingType.Encoding.CUSTOM;
        } else if ("video/x-theora".equals(mimeType)) {
            return EncodingType.Encoding.THEORA;
        } else if ("video/x-h264".equals(mimeType)) {
            return EncodingType.Encoding.H264;
        } else if ("video/x-h263".equals(mimeType)) {
            return EncodingType.Encoding.H263;
        } else if ("image/jpeg".equals(mimeType)) {
            return EncodingType.Encoding.MJPEG;
        } else if ("video/x-vp6-flash".equals(mimeType) || "video/x-vp6-alpha".equals(mimeType)) {
            return EncodingType.Encoding.VP6;
        } else if ("video/x-wmv".equals(mimeType) && version == 3) {
            return EncodingType.Encoding.WMVIDEO9;
        }
        return EncodingType.Encoding.CUSTOM;
    }

    /**
     * Maps the type that GStreamer's type finders give a whole file.
     */
    static ContainerType.Container getContainer(String mimeType) {
        // The null test comes first so that the endsWith and equals calls below never run on null.
        if (mimeType == null) {
            return ContainerType.Container.CUSTOM;
        } else if (mimeType.endsWith("/ogg") || mimeType.endsWith("/x-ogg")) {
            return ContainerType.Container.OGG;
        } else if (mimeType.equals("video/x-msvideo")) {
            return ContainerType.Container.AVI;
        } else if (mimeType.equals("video/x-ms-asf")) {
            return ContainerType.Container.ASF;
        } else if (mimeType.equals("video/quicktime")) {
            return ContainerType.Container.MOV;
        } else if (mimeType.equals("video/mp4") || mimeType.equals("audio/x-m4a")) {
            return ContainerType.Container.MP4;
        } else if (mimeType.equals("video/mpeg") || mimeType.equals("video/mpeg-sys")) {
            return ContainerType.Container.MPEG1;
        } else if (mimeType.equals("audio/mpeg") || mimeType.equals("application/x-id3")) {
            return ContainerType.Container.MP3;
        } else if (mimeType.equals("audio/x-wav")) {
            return ContainerType.Container.WAVE;
        } else if (mimeType.equals("audio/x-aiff")) {
            return ContainerType.Container.AIFF;
        } else if (mimeType.equals("audio/x-au")) {
            return ContainerType.Container.AU;
        } else if (mimeType.equals("audio/midi") || mimeType.equals("audio/x-midi")) {
            return ContainerType.Container.MIDI;
        } else if (mimeType.equals("video/x-flv")) {
            return ContainerType.Container.FLV;
        }
        return ContainerType.Container.CUSTOM;
    }

    /**
     * GStreamer's "no time" (-1) is an unknown length, which the peers take as infinite.
     */
    static double toSeconds(long nanoseconds) {
        // Any negative value gives infinity. Example: 2500000000 ns gives 2.5 s.
        return (nanoseconds < 0) ? Double.POSITIVE_INFINITY : nanoseconds / 1e9;
    }

    static long toNanoseconds(double seconds) {
        // The cast truncates toward zero. Example: 1.5 s gives 1500000000 ns. Positive infinity
        // becomes Long.MAX_VALUE and NaN becomes 0.
        return (long) (seconds * 1e9);
    }
}
