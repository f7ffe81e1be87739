/*
 * Registers DirectShow as a lightweight playback and media-description provider for a fixed list
 * of container types. Each entry point first runs init, which loads the native library once on
 * Windows. canPlay probes a URI by opening a DShowEngine, remembers playable URI strings, and
 * parks the probing engine in a one-slot cache. createPlayerPeer and createMediaPeer take that
 * engine out when their URI matches it after normalization, so the probe's work is reused; for any
 * other URI the new peer probes by itself.
 */
package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnsupportedException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.NativeLibLoader;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.spi.DefaultPlayerPeerProvider;
import com.sun.media.jmcimpl.spi.MediaPeerProvider;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;

import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DShowProvider extends DefaultPlayerPeerProvider implements MediaPeerProvider {

    static ContainerType ContainerAVI =
        new ContainerType(ContainerType.Container.AVI,
                          "Audio-Video Interleaved",
                          new String[]{"avi"},
                          new String[]{"video/avi","video/msvideo","video/x-msvideo"});

    static ContainerType ContainerASF =
        new ContainerType(ContainerType.Container.ASF,
                          "Advanced Systems Format (ASF/WMA/WMV)",
                          new String[]{"asf","wma","wmv"},
                          new String[]{"video/x-ms-asf","audio/x-ms-wma","video/x-ms-wmv"});

    static ContainerType ContainerMP4 =
        new ContainerType(ContainerType.Container.MP4,
                          "MPEG-4",
                          new String[]{"mp4"},
                          new String[]{"video/mp4"});

    static ContainerType ContainerMPEG1 =
        new ContainerType(ContainerType.Container.MPEG1,
        "Motion Picture Experts Group (MPEG)",
                          new String[]{"mpg","mpeg","mp1","mp2","mp3","m1v","m1a","m2a","mpa","mpv"},
                          new String[]{"audio/mpeg","video/mpeg"});

    static ContainerType ContainerMOV =
        new ContainerType(ContainerType.Container.MOV,
                          "QuickTime 2.0",
                          new String[]{"qt","mov"},
                          new String[]{"video/quicktime"});

    static ContainerType ContainerWAVE =
        new ContainerType(ContainerType.Container.WAVE,
                          "Waveform audio",
                          new String[]{"wav"},
                          new String[]{"audio/wav","audio/wave","audio/x-wav"});

    static ContainerType ContainerAIFF =
        new ContainerType(ContainerType.Container.AIFF,
                          "Audio Interchange File Format",
                          new String[]{"aif","aiff","aifc"},
                          new String[]{"audio/aiff","audio/x-aiff"});

    static ContainerType ContainerAU =
        new ContainerType(ContainerType.Container.AU,
                          "Next/SUN audio",
                          new String[]{"au","snd"},
                          new String[]{"audio/basic","audio/ulaw"});

    static ContainerType ContainerMIDI =
        new ContainerType(ContainerType.Container.MIDI,
                          "Standard MIDI File (SMF)",
                          new String[]{"mid","midi","smf",
                            "kar"},
                          new String[]{"audio/midi","audio/x-midi"});

    static ContainerType ContainerOGG =
        new ContainerType(ContainerType.Container.OGG,
                          "Ogg",
                          new String[]{"ogg","oga","ogv","ogx"},
                          new String[]{"application/ogg","audio/ogg",
                                       "video/ogg","application/x-ogg",
                                       "audio/x-ogg","video/x-ogg"});

    static ContainerType ContainerFLV =
        new ContainerType(ContainerType.Container.FLV,
                          "Flash Video",
                          new String[]{"flv"},
                          new String[]{"video/flv"});

    static ContainerType ContainerFXM =
        new ContainerType(ContainerType.Container.FXM,
                          "Sun FX Media",
                          new String[]{"fxm"},
                          new String[]{"video/fxm"});

    /**
     * Array order is the search order of DShowMedia.getContainerType; the same array goes to the
     * base class and is returned by getContainerTypes.
     */
    static ContainerType[] myMediaFileTypes = {ContainerAVI, ContainerASF,
            ContainerMPEG1, ContainerMOV, ContainerWAVE, ContainerAIFF,
            ContainerAU, ContainerMIDI, ContainerMP4, ContainerOGG,
            ContainerFLV, ContainerFXM
            };

    public DShowProvider() {
        super(myMediaFileTypes, PlaybackMode.Lightweight);
    }

    private static boolean libsOK = false;
    /**
     * URI strings, as given and not normalized, that canPlay has found playable; entries are never
     * removed, and the list is synchronized because canPlay itself is not.
     */
    private final List playableURIs = Collections.synchronizedList(new ArrayList(2));

    /**
     * libsOK is static, so once loading succeeds, every later call and provider skips it.
     * Non-Windows systems return false without loading anything. Failures to load a library are
     * ignored, and only nInit decides success. Without the library, nInit's link error answers
     * false; an Exception from nInit escapes as MediaUnsupportedException. Either way libsOK stays
     * false, so the next call tries again.
     */
    private synchronized boolean init() {
        if (libsOK) {
            return true;
        }
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            return false;
        }
        // Loading runs with this class's privileges, so callers lacking permission to load
        // libraries can still trigger it.
        AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                try {
                    NativeLibLoader.loadLibrary("msvcr71");
                } catch (UnsatisfiedLinkError e) {}
                try {
                    NativeLibLoader.loadLibrary("msvcp71");
                } catch (UnsatisfiedLinkError e) {}

        		try {
                    NativeLibLoader.loadLibrary("jmc");
        		} catch (UnsatisfiedLinkError e) {
        		}
        		try {
        		    DShowEngine.nInit();
        		    // libsOK turns true only after both nInit and activate return; an Exception
        		    // from activate is also turned into MediaUnsupportedException.
        		    MediaNetworkProvider.activate();
        			libsOK = true;
                    return null;
        		} catch (UnsatisfiedLinkError e) {
        		    return null;
        		} catch (Exception e) {
                    throw new MediaUnsupportedException(
                        "Problem loading support DLL");
                }
            }
        }
        );
        return libsOK;
    }

    public static ContainerType[] getSupportedContainerTypes(){
        return myMediaFileTypes;
    }

	@Override
	public ContainerType[] getContainerTypes() {
		return getSupportedContainerTypes();
	}

    static private final String libPath =
        (String)AccessController.doPrivileged(
                new PrivilegedAction() {

                    public Object run() {
                        return System.getProperty("java.library.path");
                    }
                }
            );

    static private final String userDir =
        (String)AccessController.doPrivileged(
                new PrivilegedAction() {

                    public Object run() {
                        return System.getProperty("user.dir");
                    }
                }
            );

    /**
     * A URI already in playableURIs returns Lightweight without creating an engine; otherwise a
     * successful probe's engine replaces the cached one. For example, canPlay(A) then canPlay(B)
     * releases A's engine, so a later createPlayerPeer(A) finds no cached engine and its
     * DShowPlayer probes A again.
     */
    @Override
    public PlaybackMode canPlay(URI uri) {
        if (!init()) {
            return PlaybackMode.None;
        }

        String uriStr = uri.toASCIIString();

        // URIs already found playable are not probed again
        if (playableURIs.contains(uriStr)) {
            return PlaybackMode.Lightweight;
        }

        // The probing engine holds resources that ReleaseResources frees, so it is cached rather
        // than dropped.
        DShowEngine engine = DShowEngine.canPlay(uri, true);

        if (null == engine) {
            return PlaybackMode.None;
        }

        addToEngineCache(engine, uri);

        playableURIs.add(uriStr);

        return PlaybackMode.Lightweight;
    }

    @Override
    public PlayerPeer createPlayerPeer(URI uri) throws MediaException {
        if (!init()) {
            throw new MediaException("DirectShow peers are not initialized.");
        }
        
        DShowPlayer peer = null;

        // Read before useCachedEngine clears it; when an engine comes back, this is the normalized
        // URI it was cached under, and the player gets it instead of the caller's URI.
        URI cachedURI = cachedEngineURI;
        DShowEngine engine = useCachedEngine(uri);

        try {
            if (null != engine) {
                peer = new DShowPlayer(engine, cachedURI);
            } else {
                peer = new DShowPlayer(uri);
            }
        } catch (MediaException ex) {
            // The engine taken from the cache is released here because the cache no longer holds
            // it.
            if (peer != null) {
            	peer.dispose();
                peer = null;
            }
            if (engine != null) {
                engine.ReleaseResources();
            	engine = null;
            }
            throw ex;
        }
        return peer;
    }

    @Override
    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return DShowPlayer.class;
    }

    /**
     * Has all of canPlay's side effects, including loading native code and caching an engine.
     */
    public boolean canDecode(URI uri) {
        // decoding is treated as equivalent to playing
        return canPlay(uri) != PlaybackMode.None;
    }

    public MediaPeer createMediaPeer(URI uri) throws MediaException {
        if (!init()) {
            throw new MediaException("DirectShow peers are not initialized.");
        }
        
        // Besides rejecting unplayable URIs early, this usually leaves the probing engine in the
        // cache for useCachedEngine below; a URI already in playableURIs skips the probe, so the
        // cache may hold another URI's engine and DShowMedia then probes again, throwing if it
        // fails.
        if (canPlay(uri) == PlaybackMode.None) {
            throw new MediaException("DirectShow does not support this movie format.");
        }

        MediaPeer peer = null;

        URI cachedURI = cachedEngineURI;
        DShowEngine engine = useCachedEngine(uri);
        if (null != engine) {
            peer = new DShowMedia(engine, cachedURI);
        } else {
            peer = new DShowMedia(uri);
        }
        return peer;
    }

    /** Try to maintain a one to one mapping between DShowEngine and its URI.
     */
    DShowEngine cachedEngine = null;
    /**
     * Normalized URI of cachedEngine; both are null when the slot is empty and are changed
     * together under the provider's lock.
     */
    URI cachedEngineURI = null;

    /**
     * Keeps at most one unclaimed engine: the previous one is released before being replaced, so
     * engines no peer picked up do not keep their resources.
     */
    synchronized void addToEngineCache(DShowEngine engine, URI theURI) {
        if (null != cachedEngine) {
            cachedEngine.ReleaseResources();
        }
        cachedEngine = engine;
        cachedEngineURI = theURI.normalize();
    }

    /**
     * Hands the cached engine to the caller and empties the slot, so the same engine is never
     * given out twice nor released later by addToEngineCache. Both sides are normalized, so
     * file:/a/./b.avi matches file:/a/b.avi; on a mismatch null is returned and the cache is
     * untouched.
     */
    synchronized DShowEngine useCachedEngine(URI theURI) {
        DShowEngine retval = null;

        theURI = theURI.normalize();

        if (theURI.equals(cachedEngineURI)) {
            retval = cachedEngine;
            cachedEngine = null;
            cachedEngineURI = null;
        }
        return retval;
    }
}
