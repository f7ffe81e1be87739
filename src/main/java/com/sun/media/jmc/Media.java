package com.sun.media.jmc;

import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PeerManager;
import com.sun.media.jmcimpl.PlayerPeer;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Describes a media source without playing it: tracks, duration, container and metadata. The
 * first provider that can decode the URI answers every query.
 */
public class Media {

    URI uri;
    private MediaPeer mediaPeer;

    /**
     * A source that cannot be opened gives MediaUnavailableException, and one that no provider
     * decodes gives MediaUnsupportedException.
     */
    public Media(URI source)
        throws MediaUnavailableException,
               MediaUnsupportedException,
               MediaCorruptedException {

        uri = source;
        // Every getter below forwards to this one peer, so all answers about this Media come from
        // the provider chosen here.
        mediaPeer = PeerManager.getMediaPeer(source);
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaPeer.getMediaTracks();
    }

    public double getDuration() {
        return mediaPeer.getDuration();
    }

    public ContainerType getContainerType() {
        return mediaPeer.getContainerType();
    }

    public Map<String, Object> getMetadata() {
        return mediaPeer.getMetadata();
    }

    /**
     * Returns null when there is no metadata, no such key, or a value of another class.
     */
    public <T> T getMetadata(String key, Class<T> clazz) {
        Map<String, Object> metadata = getMetadata();
        // A peer with no metadata map gives null here instead of an exception, as does a missing
        // key.
        Object value = (metadata == null) ? null : metadata.get(key);
        // isInstance is false for null, so a null value also ends as null and never as a
        // ClassCastException.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    /**
     * The peer that some providers build while describing the media, so that playback can go on
     * from there; null when there is none.
     */
    PlayerPeer getPlayerPeer() {
        return mediaPeer.getPlayerPeer();
    }
}
