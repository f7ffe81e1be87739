package com.sun.media.jmcimpl.plugins.javapeer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a media stream into compressed packets, one per call of getData, and tells its
 * metadata listeners what it finds on the way.
 */
public abstract class MediaParser {

    /**
     * Not synchronized. getMetadataListeners returns this list itself, so changes made through it
     * change whom onMetaData notifies.
     */
    protected List<MetadataListener> mdll = new ArrayList<MetadataListener>();

    public abstract boolean hasAudioTrack();

    public abstract boolean hasVideoTrack();

    /**
     * The next packet. At the end of the stream it throws EOFException.
     */
    public abstract MediaData getData() throws IOException;

    /**
     * Moves to the nearest position it can reach and returns its time in seconds.
     */
    public abstract double seek(double seekToTime) throws IOException;

    /**
     * The time stamp, in milliseconds, of the last video packet read.
     */
    public abstract int getLastVideoTimeStampSeen();

    /**
     * Whether the stream can be positioned when it is read over the protocol; by default only
     * local files can.
     */
    protected boolean canSeekInProtocol(String protocol) {
        // The comparison ignores case, so "FILE" counts as well.
        return "file".equalsIgnoreCase(protocol);
    }

    public void addMetadataListener(MetadataListener listener) {
        mdll.add(listener);
    }

    public void removeMetadataListener(MetadataListener listener) {
        mdll.remove(listener);
    }

    public List<MetadataListener> getMetadataListeners() {
        return mdll;
    }

    protected void onMetaData(double time, List<Metadata> metadataList) {
        // Listeners are called in the order they were added; the time is boxed to Double for each
        // call.
        for (MetadataListener listener : mdll) {
            listener.onMetadata(time, metadataList);
        }
    }
}
