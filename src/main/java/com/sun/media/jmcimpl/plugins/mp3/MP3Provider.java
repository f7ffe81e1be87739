/*
 * Registers an MPEG audio container type with its file extensions and MIME types, and creates
 * MP3Player instances for URIs the provider accepts. Playback is offered in lightweight mode and
 * only for the jar scheme: canPlay checks the scheme, and canDecode checks a jar prefix plus a
 * known extension.
 */
package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.spi.DefaultPlayerPeerProvider;
import com.sun.media.jmcimpl.spi.MediaPeerProvider;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;

import java.net.URI;

public class MP3Provider extends DefaultPlayerPeerProvider
        implements MediaPeerProvider {

    static final ContainerType[] MEDIA_TYPES = new ContainerType[]{
                new ContainerType(ContainerType.Container.MP3,
                "MPEG Audio", new String[] {"mp1", "mp2", "mp3"},
                new String[] {"audio/mpeg", "audio/x-mpeg",
                    "audio/mp3", "audio/x-mp3",
                    "audio/mpeg3", "audio/x-mpeg3",
                    "audio/mpg", "audio/x-mpg",
                    "audio/x-mpegaudio"})
            };

    /**
     * URI prefixes that canDecode accepts, compared against the lowercased URI.
     */
    private static final String[] PROTOCOLS = new String[] {"jar"};

    public MP3Provider() {
        super(MEDIA_TYPES, PlayerPeerProvider.PlaybackMode.Lightweight);
    }

    /**
     * Any scheme other than jar, compared without case, is refused before the base class checks
     * the type.
     */
    @Override
    public PlayerPeerProvider.PlaybackMode canPlay(URI uri) {
        return "jar".equalsIgnoreCase(uri.getScheme()) //NOI18N
                ? super.canPlay(uri)
                : PlayerPeerProvider.PlaybackMode.None;
    }

    /**
     * A MediaException from the MP3Player constructor reaches the caller unchanged.
     */
    @Override
    public PlayerPeer createPlayerPeer(URI uri)
            throws MediaException {
        PlayerPeer peer = null;
        try {
            peer = new MP3Player(uri);
        } catch (MediaException ex) {
            if (peer != null) {
                peer.dispose();
            }
            throw ex;
        }

        return peer;
    }

    @Override
    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return MP3Player.class;
    }

    /**
     * For example, jar:file:/a.jar!/Song.MP3 lowercases to a string that starts with jar and ends
     * with mp3, so it is accepted.
     */
    public boolean canDecode(URI uri) {
        String uriString = uri.toASCIIString().toLowerCase();

        boolean isSupportedProtocol = false;
        for(int i = 0; i < PROTOCOLS.length; i++) {
            if(uriString.startsWith(PROTOCOLS[i])) {
                isSupportedProtocol = true;
                break;
            }
        }

        if (isSupportedProtocol) {
            for(int i = 0; i < supportedTypes.length; i++) {
                String[] extensions = supportedTypes[i].getExtensions();
                for(int j = 0; j < extensions.length; j++) {
                    // Matches on the URI's ending alone, so a query or fragment after the name
                    // prevents a match.
                    if(uriString.endsWith(extensions[j].toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A source that cannot be opened throws, as createPlayerPeer does.
     */
    public MediaPeer createMediaPeer(URI uri) throws MediaException {
        return new MP3Player(uri);
    }
}
