/*
 * Implements MediaPeer by forwarding each query to a wrapped Media object, adding only a seekable
 * flag and a frame size taken from the video tracks.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

public class MediaPeerImpl implements MediaPeer {

    private Media media;
    private boolean isSeekable;

    /**
     * A null media is rejected at once with a MediaException wrapping an IllegalArgumentException,
     * so every later call can dereference media.
     */
    protected MediaPeerImpl(Media media, boolean isSeekable) {
        if (media == null) {
            throw new MediaException("Cannot create MediaPeerImpl.", new IllegalArgumentException("media == null!"));
        }
        this.media = media;
        this.isSeekable = isSeekable;
    }

    public List<MediaTrack> getMediaTracks() {
        return media.getMediaTracks();
    }

    public double getDuration() {
        return media.getDuration();
    }

    @Override
    public ContainerType getContainerType() {
        return media.getContainerType();
    }

    public <T> T getMetadata(String key, Class<T> clazz) {
        return media.getMetadata(key, clazz);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return media.getMetadata();
    }

    public boolean isSeekable() {
        return isSeekable;
    }
	
	/**
	 * Returns the first non-null frame size among video tracks in list order, skipping other track
	 * types, or null when no video track reports one.
	 */
	public Dimension getFrameSize() {
		Dimension msize = null;
		for (MediaTrack track : getMediaTracks()) {
			if (!(track instanceof VideoTrack))
				continue;
			msize = ((VideoTrack)track).getFrameSize();
			if (msize != null)
				break;
		}
		return msize;
	}
	
	/**
	 * This implementation has no player peer to offer and returns null.
	 */
	public PlayerPeer getPlayerPeer() {return null;};
}
