package com.sun.media.jmcimpl.plugins.gstreamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the native library found out about a media: the container's MIME type, the duration in
 * nanoseconds (-1 when unknown), the streams and the tags. The library builds it and adds the
 * streams and tags one by one.
 */
class GSTMediaInfo {

    private final String mimeType;
    private final long duration;
    /**
     * Filled through the native callbacks; the getters return these same collections, so readers
     * see later additions.
     */
    private final List<GSTStreamInfo> streamInfo = new ArrayList<GSTStreamInfo>();
    private final Map<String, Object> metadata = new HashMap<String, Object>();

    GSTMediaInfo(String mimeType, long duration) {
        this.mimeType = mimeType;
        // Kept in nanoseconds; GSTUtils.toSeconds converts it and turns -1 into infinity.
        this.duration = duration;
    }

    //called from native
    void addStreamInfo(GSTStreamInfo stream) {
        streamInfo.add(stream);
    }

    //called from native
    void addMetadata(String key, Object value) {
        // A repeated key keeps the last value the library sent.
        metadata.put(key, value);
    }

    List<GSTStreamInfo> getStreamInfo() {
        return streamInfo;
    }

    Map<String, Object> getMetadata() {
        return metadata;
    }

    String getMimeType() {
        return mimeType;
    }

    long getDuration() {
        return duration;
    }
}
