/*
 * Picks a PlayerPeer or MediaPeer for a URI by asking each registered provider, in registry order,
 * whether it can handle it, and creating a peer from the first that succeeds. Player peers are
 * tried in up to three passes: lightweight, then unknown, then heavyweight. The first creation
 * failure is kept. When nothing works, throwMediaException reports that failure or else probes the
 * URI to choose between unavailable and unsupported. The only state is the two static provider
 * registries.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.MediaUnsupportedException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.spi.MediaPeerProvider;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;
import com.sun.media.jmcimpl.spi.ProviderRegistry;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PeerManager {
    private static ProviderRegistry<PlayerPeerProvider> peerProviders =
            new ProviderRegistry<PlayerPeerProvider>(PlayerPeerProvider.class);

    private static ProviderRegistry<MediaPeerProvider> mediaProviders =
            new ProviderRegistry<MediaPeerProvider>(MediaPeerProvider.class);
    private PeerManager() {
    }

    /**
     * Never returns normally: a remembered exception is rethrown; otherwise the URI is opened and
     * closed, and a read failure gives MediaUnavailableException while success means readable
     * media that no provider accepted, giving MediaUnsupportedException.
     */
    private static void throwMediaException(final URI uri, final MediaException ex) throws MediaException {
        if (ex != null) {
            throw ex;
        }
		try {
			uri.toURL().openStream().close();
		} catch (IOException e) {
			throw new MediaUnavailableException("Media unavailable: " + uri, e);
		}
		throw new MediaUnsupportedException("Unsupported media: " + uri);
    }
    public static PlayerPeer getPlayerPeer(URI uri) throws MediaException {
        return getPlayerPeer(uri, false);
    }

    public static PlayerPeer getPlayerPeer(URI uri, boolean lightweightOnly) throws MediaException {

        PlayerPeerProvider [] providers = peerProviders.getProviderArray();
        // Entries stay null for providers after one that succeeded in the first pass, which does
        // no harm because that pass has already returned.
        PlayerPeerProvider.PlaybackMode [] peerModes = new PlayerPeerProvider.PlaybackMode[providers.length];
        MediaException thrownException = null;
        for (int i = 0; i < providers.length; i++) {
            peerModes[i] = providers[i].canPlay(uri);
            if (peerModes[i] == PlayerPeerProvider.PlaybackMode.Lightweight) {//use lightweight mode
                try {
                    // A peer made in this pass is returned without checking its isLightweight
                    // capability.
                    PlayerPeer peer = providers[i].createPlayerPeer(uri);
                    return peer;
                } catch (MediaException ex) {
                    if (thrownException == null) {
                        thrownException = ex; // remember first exception that happend during peer creation
                    }
                }
            }
        }
        //try first to use it in Unknown mode and then in Heavyweight mode
        PlayerPeerProvider.PlaybackMode playMode = PlayerPeerProvider.PlaybackMode.Unknown;
        while (true) {
            for (int i = 0; i < providers.length; i++) {
                if (peerModes[i] == playMode) { // checks also if canPlay returned None
                    try {
                        PlayerPeer peer = providers[i].createPlayerPeer(uri);
                        // With lightweightOnly, a peer lacking isLightweight is disposed and the
                        // next provider is tried.
                        if (lightweightOnly && !peer.getCapabilities().contains(PlayerPeer.Capabilities.isLightweight)) {
                            peer.dispose();
                            continue;
                        }
                        return peer;
                    } catch (MediaException ex) {
                        if (thrownException == null) {
                            thrownException = ex; // remember first exception that happend during peer creation
                        }
                    }
                }
            }
            // Example: providers A (Heavyweight) and B (Unknown); the Unknown pass tries B, and if
            // B fails the Heavyweight pass tries A; with lightweightOnly the loop ends after the
            // Unknown pass and throws.
            if (playMode == PlayerPeerProvider.PlaybackMode.Unknown && !lightweightOnly) {

                playMode = PlayerPeerProvider.PlaybackMode.Heavyweight;
            } else {
                throwMediaException(uri, thrownException);
                // Not reached, since throwMediaException always throws; it only satisfies the
                // compiler.
                return null;
            }
        }
    }
    public static List<ContainerType> getSupportedContainerTypes() {

        List<ContainerType> list = new java.util.LinkedList<ContainerType>();

        Iterator<PlayerPeerProvider> providers = peerProviders.getProviders();

        while (providers.hasNext()) {

            PlayerPeerProvider provider = providers.next();

			ContainerType[] types = provider.getContainerTypes();
			if(types == null){
				continue;
			}

            for (int i = 0; i < types.length; i++) {
                // indexOf compares with equals, so a type offered by several providers appears
                // once, in first-seen order.
                if (list.indexOf(types[i]) == -1) {
                    list.add(types[i]);
                }
            }
        }

        return list;
    }

    public static boolean isPeerClassForURI(URI uri, Class<? extends PlayerPeer> pClass) {
        PlayerPeerProvider [] providers = peerProviders.getProviderArray();
        for (int i = 0; i < providers.length; i++) {
            // Matches the exact class, not subclasses, and only the first provider with that class
            // is asked.
            if (providers[i].getPlayerPeerClass() == pClass) {
                return (providers[i].canPlay(uri) != PlayerPeerProvider.PlaybackMode.None);
            }
        }
        // Not found in registered PlayerPeerProviders
        System.err.println("Orphan Peer:" + pClass);
        return false;
    }

    public static MediaPeer getMediaPeer(URI uri) throws MediaException {

        Iterator<MediaPeerProvider> mediaPeerProviders = mediaProviders.getProviders();
        MediaException thrownException = null;
        while (mediaPeerProviders.hasNext()) {
            MediaPeerProvider provider = mediaPeerProviders.next();
            // Unlike player peers, media peers use a single pass in provider order.
            if (provider.canDecode(uri)) {
                try {
                    MediaPeer mediaPeer = provider.createMediaPeer(uri);
                    return mediaPeer;
                } catch (MediaException ex) {
                    if (thrownException == null) {
                        thrownException = ex; // remember first exception that happend during peer creation
                    }
                }
            }
        }
        throwMediaException(uri, thrownException);
        return null;

    }
}
