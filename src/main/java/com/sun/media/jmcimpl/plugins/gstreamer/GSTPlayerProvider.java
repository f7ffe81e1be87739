/*
 * Registers GStreamer as the player and media-description backend. A static initializer loads the
 * native library only where the os.name property starts with linux or sunos, initializes
 * GStreamer, builds the supported container types from the MIME types it reports, and starts a
 * daemon thread running the GLib main loop. If the library is skipped, fails to initialize or
 * fails to link, isGSTAvailable stays false. Creation methods then throw MediaException, and
 * canPlay answers None.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.NativeLibLoader;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.spi.DefaultPlayerPeerProvider;
import com.sun.media.jmcimpl.spi.MediaPeerProvider;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;

import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class GSTPlayerProvider extends DefaultPlayerPeerProvider implements MediaPeerProvider {

    //default timeout used for detecting if pipeline can be created and for obtaining media info
    static final int DETECT_TIMEOUT   = 10;
    private static boolean isGSTAvailable = false;
    private static Map<String, String[]> typesList;
    private static ContainerType[] containerTypes;

    private static native boolean nativeInitGSTLibrary();
    private static native Map<String, String[]> nativeGetMediaTypes();
    private static native boolean nativeCanPlay(String source, int timeout);

    /**
     *  Runs the glib main event loop.
     */
    private static native void nativeRunMainLoop();

    static {
        try {
            //load GStreamer library

            /*
            The GStreamer plugin is only enabled on Linux and Solaris.
            */
            Boolean loaded = AccessController.doPrivileged(
                new PrivilegedAction<Boolean>() {
                    @Override
                    public Boolean run() {
                        String osName = System.getProperty("os.name", "").toLowerCase();
                        // The property is lower-cased first, so a name such as "Linux" or "SunOS"
                        // also matches.
                        if(osName.startsWith("linux") || osName.startsWith("sunos")){
                            NativeLibLoader.loadLibrary("GStreamer");
                            return Boolean.TRUE;
                        };
                        return Boolean.FALSE;
                    }
                }
            );
            if(loaded){
                isGSTAvailable = nativeInitGSTLibrary();
                //Fill in containerTypes from the media types reported by GStreamer.
                if (isGSTAvailable) {
                    typesList = nativeGetMediaTypes();
                    // A null or empty type map leaves containerTypes null, and that null goes to
                    // the superclass constructor.
                    if (typesList != null && typesList.size() > 0) {
                        containerTypes = new ContainerType[typesList.size()];
                        int index = 0;
                        for (String mimeType : typesList.keySet()) {
                            // One container type is built per reported MIME type, carrying the
                            // string array mapped to that type.
                            containerTypes[index++] = new ContainerType(
                                GSTUtils.getContainer(mimeType),
                                "GStreamer container type " + mimeType,
                                typesList.get(mimeType),
                                new String[] {mimeType});
                        }
                    }
                    /*Init GLib main loop thread*/
                    Thread mainLoopThread = new Thread("GStreamer MainLoop thread") {
                        @Override
                        public void run() {
                            nativeRunMainLoop();
                        }
                    };
                    // As a daemon, the main-loop thread does not keep the JVM running once other
                    // threads end.
                    mainLoopThread.setDaemon(true);
                    mainLoopThread.start();
                }
            }
        } catch(UnsatisfiedLinkError e) {}
    }

    public GSTPlayerProvider() {
        super(containerTypes, PlaybackMode.Lightweight);
    }

    @Override
    public PlayerPeer createPlayerPeer(URI source) throws MediaException {
        if(isGSTAvailable) {
            // The description comes first, so that the new peer's capabilities count on its
            // duration before the pipeline can answer.
            GSTMediaPeer.getMediaPeer(source);
            PlayerPeer peer = new GSTPlayerPeer();
            peer.setSource(source);

            return peer;
        } else {
            throw(new MediaException("GStreamer library couldn't be initialized"));
        }
    }

    @Override
    public MediaPeer createMediaPeer(URI source) throws MediaException {
        // Returns the cached description when there is one. Otherwise it probes natively and may
        // return null.
        if(isGSTAvailable)
            return GSTMediaPeer.getMediaPeer(source);
        else
            throw(new MediaException("GStreamer library couldn't be initialized"));
    }

    @Override
    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return GSTPlayerPeer.class;
    }

    /**
     * This method checks if gstreamer can create playback pipeline for the
     * specified uri.
     */
    @Override
    public PlaybackMode canPlay(URI source) {
        /* check the cache first (avoid expensive gst pipeline test) */
        if (isGSTAvailable) {
            // A cached description counts as playable without testing. The native pipeline test,
            // limited by DETECT_TIMEOUT, runs only on a cache miss.
            return (GSTMediaPeer.hasBeenCached(source)
                    || nativeCanPlay(
                            GSTUtils.normalize(source).toString(), DETECT_TIMEOUT)
                    ) ? PlaybackMode.Lightweight : PlaybackMode.None;
        }
        return PlaybackMode.None;
    }

    @Override
    public boolean canDecode(URI uri) {
        // Decoding is assumed whenever playback is possible, with the same cache shortcut.
        return canPlay(uri) != PlaybackMode.None;
    }

    static Map<String, String[]> getTypesList() {
        // Null when the library was not loaded or initialized.
        return typesList;
    }
}
