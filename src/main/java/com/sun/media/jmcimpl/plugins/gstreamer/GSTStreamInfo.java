/*
 * Describes a single elementary stream found by native media probing, as audio, video or
 * subtitles. The base constructor is private, so the only variants are the three nested classes.
 * Each of them fixes its StreamType, so code can switch on getStreamType and cast to the matching
 * subclass. All values are set at construction and have no setters.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import java.awt.Dimension;

/**
 * Holds information about stream.
 */
abstract class GSTStreamInfo {

    /**
     * Placeholder for a version or layer that does not apply, as for subtitle streams.
     */
    static final int VALUE_UNDEFINED = -1;

    static enum StreamType { AUDIO, VIDEO, SUBTITLES };

    private StreamType streamType ;
    private String mimeType;
    private int version;
    private int layer;

    private GSTStreamInfo(StreamType streamType, String mimeType, int version, int layer) {
        this.streamType = streamType;
        this.mimeType = mimeType;
        this.version = version;
        this.layer = layer;
    }
    
    StreamType getStreamType() {
        return streamType;
    }

    String getMimeType() {
        return mimeType;
    }

    int getVersion() {
        return version;
    }

    int getLayer() {
        return layer;
    }

    /**
     * Sample rate and channel count, as used for the audio track of a media description.
     */
    static class Audio extends GSTStreamInfo {
        private int rate;
        private int channels;

        Audio(String mimeType, int version, int layer, int rate, int channels) {
            super(StreamType.AUDIO, mimeType, version, layer);
            this.rate = rate;
            this.channels = channels;
        }

        int getChannels() {
            return channels;
        }

        int getRate() {
            return rate;
        }
    }

    static class Video extends GSTStreamInfo {
        private int width;
        private int height;
        private double framerate;

        Video(String mimeType, int version, int layer, int width, int height, double framerate) {
            super(StreamType.VIDEO, mimeType, version, layer);
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        Dimension getSize() {
            // Builds a new Dimension on each call, so changing it does not affect this stream.
            return new Dimension(width, height);
        }

        boolean isSizeValid() {
            // Both sides must be strictly positive. For example, a size of 0x480 is invalid and
            // leaves the frame size empty.
            return width > 0 && height > 0;
        }

        double getFramerate() {
            return framerate;
        }
    }

    /**
     * Carries only its MIME type. GSTMediaPeer builds no track from it.
     */
    static class Subtitles extends GSTStreamInfo {
        Subtitles(String mimeType) {
            super(StreamType.SUBTITLES, mimeType, VALUE_UNDEFINED, VALUE_UNDEFINED);
        }

    }

}
