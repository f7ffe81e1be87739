/*
 * Builds a read-only description of one media source (its tracks, metadata, duration, frame size
 * and container type) from the GSTMediaInfo that native code returns, and caches these
 * descriptions per URI. getMediaPeer answers from the cache when it can. Otherwise it runs the
 * native probe with the provider's detection timeout and hands the result to createMediaPeer.
 * createMediaPeer is also called by the player peer when its pipeline reports media info. The
 * shared cache is an access-ordered map that holds at most 50 entries and is guarded by its own
 * monitor.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;

import java.awt.Dimension;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GSTMediaPeer implements MediaPeer {
    
    //representation of an empty frame
    static final Dimension EMPTY_VIDEO_SIZE = new Dimension(0, 0);

    //cache for media peers
    private static final Map<URI, GSTMediaPeer> cache = new MediaInfoCache();

    private List<MediaTrack> trackInfo;
    private Map<String, Object> metadata;
    private double duration = Double.POSITIVE_INFINITY;
    private Dimension videoSize = EMPTY_VIDEO_SIZE;
    private ContainerType containerType;

    private static native GSTMediaInfo nativeGetMediaInfo(String src, int timeout);

    static GSTMediaPeer getMediaPeer(URI uri) {
        //return the cached media peer for the given uri if there is one
        synchronized(cache) {
            // On this access-ordered map, get also marks the entry as most recently used, which
            // protects it from eviction, whereas containsKey does not.
            if(cache.containsKey(uri)) return cache.get(uri);
        }

        // The native probe may return null, and then no peer is created or cached, so the caller
        // receives null.
        GSTMediaInfo mediaInfo = nativeGetMediaInfo(GSTUtils.normalize(uri).toString(), GSTPlayerProvider.DETECT_TIMEOUT);

        return createMediaPeer(uri, mediaInfo);
    }

    static GSTMediaPeer createMediaPeer(URI uri, GSTMediaInfo mediaInfo) {
        GSTMediaPeer result = null;

        // A null result is never cached, so a later call for the same URI probes again.
        if (mediaInfo != null) {
            result = new GSTMediaPeer(mediaInfo);

            synchronized(cache) {
                cache.put(uri, result);
            }
        }

        return result;
    }

    static boolean hasBeenCached(URI uri) {
        synchronized(cache) {
            return cache.containsKey(uri);
        }
    }

    /**
     * Private so that peers come only from createMediaPeer, which caches each one under its URI.
     */
    private GSTMediaPeer(GSTMediaInfo mediaInfo) {
        initInstance(mediaInfo);
    }

    /**
     * Converts every audio and video stream into a track and skips subtitle streams. Metadata,
     * container type and duration are then taken from the whole-media info.
     */
    private void initInstance(GSTMediaInfo mediaInfo) {
        trackInfo = new LinkedList<MediaTrack>();

        for (GSTStreamInfo stream : mediaInfo.getStreamInfo()) {
            switch (stream.getStreamType()) {
                case AUDIO:
                    GSTStreamInfo.Audio aStream = (GSTStreamInfo.Audio)stream;
                    EncodingType encoding =
                        new EncodingType(
                                GSTUtils.getEncoding(stream),
                                "GStreamer encoding type: " + aStream.getMimeType());
                    MediaTrack aTrack =
                        new AudioTrack(
                                encoding, "Audio Track", aStream.getChannels(), Locale.US, aStream.getRate());
                    trackInfo.add(aTrack);
                    break;
                case VIDEO:
                    GSTStreamInfo.Video vStream = (GSTStreamInfo.Video)stream;
                    Dimension size = vStream.getSize();
                    encoding = new EncodingType(
                        GSTUtils.getEncoding(stream), "GStreamer encoding type: " + vStream.getMimeType());
                    MediaTrack vTrack =
                        new VideoTrack(encoding, "Video Track", size, (float)vStream.getFramerate(), false);
                    trackInfo.add(vTrack);
                    // Only a size with positive width and height replaces the empty default. With
                    // several valid video streams, the last one decides the frame size.
                    if(vStream.isSizeValid()) videoSize = size;
                    break;
                default:
                    break;
            }
        }

        metadata = mediaInfo.getMetadata();

        containerType =
            new ContainerType(GSTUtils.getContainer(mediaInfo.getMimeType()),
                "GStreamer container type: " + mediaInfo.getMimeType(),
                GSTPlayerProvider.getTypesList().get(mediaInfo.getMimeType()),
                        new String[] { mediaInfo.getMimeType() }
            );

        duration = GSTUtils.toSeconds(mediaInfo.getDuration());
    }

    public List<MediaTrack> getMediaTracks() {
        // Returns the internal list itself, not a copy.
        return trackInfo;
    }

    public double getDuration() {
        return duration;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public Map<String, Object> getMetadata() {
        // Wraps the map in an unmodifiable view on each call and passes null through unchanged.
        return metadata == null ? null : Collections.unmodifiableMap(metadata);
    }

    public Dimension getFrameSize() {
        return videoSize;
    }

    public PlayerPeer getPlayerPeer() {
        // A media description has no player, so this is always null.
        return null;
    }

    private static class MediaInfoCache extends LinkedHashMap<URI, GSTMediaPeer> {
        private static final int CACHE_SIZE = 50;

        MediaInfoCache() {
            // Initial capacity 20, load factor 0.75, and access order true, so iteration runs from
            // the least recently used entry to the most recent.
            super(20, 3f / 4f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<URI, GSTMediaPeer> eldest) {
            // Checked after each insertion. Adding a 51st distinct URI drops the entry that was
            // read or inserted longest ago.
            return size() > CACHE_SIZE;
        }
    }
}
