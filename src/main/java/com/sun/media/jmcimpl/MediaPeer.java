/*
 * Read-only view of loaded media: its tracks, duration, container type, metadata, frame size and
 * an associated player peer.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.type.ContainerType;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

public interface MediaPeer {

    List<MediaTrack> getMediaTracks();

    public double getDuration();

    ContainerType getContainerType();

    Map<String, Object> getMetadata();

    public Dimension getFrameSize();

    PlayerPeer getPlayerPeer();
}
