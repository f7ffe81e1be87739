package com.sun.media.jmcimpl.spi;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmcimpl.MediaPeer;

import java.net.URI;

/**
 * Builds the media peers that describe a source of one kind.
 */
public interface MediaPeerProvider {

    /**
     * Whether createMediaPeer can be asked for this URI.
     */
    boolean canDecode(URI uri);

    MediaPeer createMediaPeer(URI uri) throws MediaException;
}
