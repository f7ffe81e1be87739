package com.sun.media.jmcimpl.spi;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.PlayerPeer;

import java.net.URI;

/**
 * Builds the player peers of one kind. PeerManager finds the providers through
 * ProviderRegistry and asks each in turn.
 */
public interface PlayerPeerProvider {

    /**
     * How a provider can play a URI; None means not at all.
     */
    public enum PlaybackMode {
        /**
         * DefaultPlayerPeerProvider returns None when no extension matches and supportedTypes is
         * null or has no match.
         */
        None,
        Lightweight,
        Heavyweight,
        Unknown
    }

    PlaybackMode canPlay(URI uri);

    PlayerPeer createPlayerPeer(URI uri) throws MediaException;

    Class<? extends PlayerPeer> getPlayerPeerClass();

    ContainerType[] getContainerTypes();
}
