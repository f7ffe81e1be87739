package com.sun.media.jmcimpl.spi;

import com.sun.media.jmc.type.ContainerType;

import java.net.URI;

/**
 * A provider that plays the URIs whose file extension is one of its container types'.
 */
public abstract class DefaultPlayerPeerProvider implements PlayerPeerProvider {

    protected ContainerType[] supportedTypes;
    private PlaybackMode playbackMode;

    protected DefaultPlayerPeerProvider(ContainerType[] types, PlaybackMode mode) {
        supportedTypes = types;
        playbackMode = mode;
    }

    /**
     * Compares the extension of the URI's path, ignoring case. A jar: URI is opaque and has no
     * path, so its scheme-specific part ("file:/a.jar!/b.mp3") is read instead.
     */
    public PlaybackMode canPlay(URI uri) {
        // getPath excludes query and fragment, so "/a.mp3?x=1" still matches; getPath is null for
        // opaque URIs.
        String path = (uri.getPath() != null) ? uri.getPath() : uri.getSchemeSpecificPart();
        if (supportedTypes != null && path != null) {
            path = path.toLowerCase();
            for (ContainerType type : supportedTypes) {
                for (String extension : type.getExtensions()) {
                    // The leading dot keeps "xmp3" from matching "mp3"; the first matching type
                    // decides.
                    if (path.endsWith("." + extension.toLowerCase())) {
                        return playbackMode;
                    }
                }
            }
        }
        // Also returned when supportedTypes is null.
        return PlaybackMode.None;
    }

    public ContainerType[] getContainerTypes() {
        return supportedTypes;
    }
}
