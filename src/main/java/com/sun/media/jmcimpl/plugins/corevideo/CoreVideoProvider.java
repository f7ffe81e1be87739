package com.sun.media.jmcimpl.plugins.corevideo;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provider for the CoreVideo peers; it answers only on Mac OS X and only after the native library
 * has loaded and the plugin has registered.
 */
public class CoreVideoProvider extends DefaultPlayerPeerProvider
        implements MediaPeerProvider{
    
    /**
     * The types of content that this player may be able to present.
     */
    static ContainerType ContainerAVI    =
            new ContainerType( ContainerType.Container.AVI, "Audio-Video Interleaved",
            new String[] {"avi"},
            new String[] {"video/avi", "video/msvideo", "video/x-msvideo"});
    static ContainerType ContainerASF    =
            new ContainerType(ContainerType.Container.ASF, "Advanced Systems Format (ASF/WMA/WMV)",
            new String[] {"asf", "wma", "wmv" },
            new String[] {"video/x-ms-asf", "audio/x-ms-wma",  "video/x-ms-wmv"});
    static ContainerType ContainerMP4   =
            new ContainerType(ContainerType.Container.MP4, "MPEG-4",
            new String[] {"mp4"},
            new String[] {"video/mp4"});
    static ContainerType ContainerMPEG1  =
            new ContainerType(ContainerType.Container.MPEG1, "Motion Picture Experts Group (MPEG)",
            new String[] { "mpg", "mpeg", "mp1", "mp2", "mp3",
            "m1v", "m1a", "m2a", "mpa", "mpv"},
            new String[] { "audio/mpeg", "video/mpeg",});
    static ContainerType ContainerMOV    =
            new ContainerType(ContainerType.Container.MOV, "QuickTime 2.0",
            new String[] {"qt", "mov"},
            new String[] {"video/quicktime"});
    static ContainerType ContainerWAVE    =
            new ContainerType(ContainerType.Container.WAVE, "Waveform audio",
            new String[] {"wav"},
            new String[] {"audio/wav", "audio/wave","audio/x-wav"});
    static ContainerType ContainerAIFF    =
            new ContainerType(ContainerType.Container.AIFF, "Audio Interchange File Format",
            new String[] {"aif", "aiff", "aifc"},
            new String[] {"audio/aiff", "audio/x-aiff"});
    static ContainerType ContainerAU    =
            new ContainerType(ContainerType.Container.AU, "Next/SUN audio",
            new String[] {"au", "snd"},
            new String[] {"audio/basic", "audio/ulaw"});
    static ContainerType ContainerMIDI    =
            new ContainerType(ContainerType.Container.MIDI, "Standard MIDI File (SMF)",
            new String[] {"mid", "midi", "smf", "kar"},
            new String[] {"audio/midi", "audio/x-midi"});
    static ContainerType ContainerOGG    =
            new ContainerType(ContainerType.Container.OGG, "Ogg",
            new String[] {"ogg", "oga", "ogv", "ogx"},
            new String[] {"application/ogg", "audio/ogg", "video/ogg",
            "application/x-ogg", "audio/x-ogg", "video/x-ogg" });
    static ContainerType ContainerFLV   =
            new ContainerType(ContainerType.Container.FLV, "Flash Video",
            new String[] {"flv"},
            new String[] {"video/flv"});
    static ContainerType ContainerFXM   =
            new ContainerType(ContainerType.Container.FXM, "Sun FX Media",
            new String[] {"fxm"},
            new String[] {"video/fxm"});
    
    /**
     * A list of the media type that the Media object support.
     */
    static ContainerType[] myMediaFileTypes = {
        ContainerAVI,
        ContainerASF,
        ContainerMPEG1,
        ContainerMOV,
        ContainerWAVE,
        ContainerAIFF,
        ContainerAU,
        ContainerMIDI,
        ContainerMP4,
        ContainerOGG,
        ContainerFLV,
        ContainerFXM,
    };
    
    /**
     * Default constructor.
     */
    public CoreVideoProvider() {
        super(myMediaFileTypes, PlayerPeerProvider.PlaybackMode.Lightweight);
    }
    
    // =================================================================
    // Native libraries, loaded on first use by init().
    // =================================================================
    private static final String[] libs2Load =  {
        "CoreVideoSupport",
    };
    /**
     * Counts the libraries still to load; init() loads them from the front using length - count as
     * the index, so 0 means all are loaded.
     */
    private static int libs2LoadCount = libs2Load.length;
    
    /**
     * A cache of URI.toASCIIString() of this provider.
     * @GuardedBy(playableURIs)
     */
    private final List playableURIs = Collections.synchronizedList(new ArrayList(2));
    
    /**
     * @return true if this provider has completed initialization, false otherwise.
     * @SynchronizedBy( this )
     */
    private synchronized boolean init() {
        // Any other OS fails before a library load is tried, so createPlayerPeer and
        // createMediaPeer throw there.
        if (!System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
            return false;
        }
        
        // =================================================================
        // Libraries already loaded.
        // =================================================================
        if (libs2LoadCount == 0) {
            return true;
        }
        
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    do {
                        // If a load fails the count stays put, so the error message names that
                        // library and the next init() call tries it again.
                        NativeLibLoader.loadLibrary(libs2Load[libs2Load.length - libs2LoadCount]);
                        libs2LoadCount--;
                    } while (libs2LoadCount > 0);
                    // Registration happens once, after the last library has loaded; a link error
                    // here leaves the last library to be loaded and registered again.
                    _registerPlugin();
                } catch (UnsatisfiedLinkError ex) {
                    if (libs2LoadCount == 0) {
                        libs2LoadCount = 1;
                    }
                    System.err.println("Unable to load " +
                            libs2Load[libs2Load.length - libs2LoadCount] + " lib");
                    String libPath = System.getProperty("java.library.path");
                    System.err.println("java.library.path=\""+libPath+"\"");
                }
                return null;
            }
        });
        return libs2LoadCount == 0;
    }
    
    /**
     * Get a list of the media file types supported by this particular
     * implementation.
     *
     * @return an array of MediaFileTypes
     */
    public static ContainerType[] getSupportedContainerTypes() {
        return myMediaFileTypes;
    }
    
    /**
     * Get a list of the media file types supported by this particular
     * implementation.
     * @return an array of MediaFileTypes
     */
    public ContainerType[] getContainerTypes() {
        return myMediaFileTypes;
    }
    
    private native boolean _canPlay(String uriStr, String libPath, String userDir,
            boolean checkFlash);
    private native void _registerPlugin();
    
    /**
     * Read once when the class loads, whereas the player and media peers read them again on each
     * open.
     */
    private static final String libPath = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.library.path");
        }   
    });
    private static final String userDir = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getProperty("user.dir");
        }   
    });
    
    /** Check to see if a given URI can be played by this provider.
     * @param uri is the URI that we want to know if it can be played
     * @return the desired playback mode for this uri
     */
    public PlaybackMode canPlay( URI uri ) {
        // initializing
        if (!init())
            return PlaybackMode.None;
        
        String uriStr = uri.toASCIIString();
        
        // skip the native check if this URI is already known to be playable
        if (playableURIs.contains(uriStr)) {
            return PlaybackMode.Lightweight;
        }
        
        String uriStrLC = uriStr.toLowerCase();
        // The native check is told separately when the URI has a Flash extension; this match
        // ignores case.
        boolean checkFlash = uriStrLC.endsWith(".flv") || uriStrLC.endsWith(".fxm");
        
        if (!_canPlay(uriStr, libPath, userDir, checkFlash))
            return PlaybackMode.None;
        
        playableURIs.add(uriStr);
        
        return PlaybackMode.Lightweight;
    }
    
    /** Create a PlayerPeer from the specified uri.
     * @param uri is the uri for a piece of media that this provider will attempt to play
     * @throws MediaException if the uri is not playable or some other error condition occurs
     */
    public PlayerPeer createPlayerPeer( URI uri ) throws MediaException{
        
        // initializing
        if (!init())
            throw new MediaException("CoreVideo peers are not initialized.");
        
        
        PlayerPeer peer = null;
        
        try {
            
            // setSource is expected to throw MediaException on failure; the half-built peer is
            // then disposed before the exception is passed on.
            peer = new CoreVideoPlayer();
            peer.setSource(uri);
            
            return peer;
            
        } catch(MediaException ex) {
            
            if( peer != null ) {
                peer.dispose();
                peer = null;
            }
            
            // rethrow original MediaException
            throw ex;
        }
    }
    
    /** Get the java.lang.Class object implemented by the PlayerImpl
     * @return the class of the PlayerPeer
     */
    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return CoreVideoPlayer.class;
    }
    
    public boolean canDecode(URI uri) {
        return canPlay(uri) != PlaybackMode.None;
    }
    
    /** Create a MediaPeer from the specified uri.
     * @param uri is the uri for a piece of media that this provider will
     * attempt to decode to a image or samples
     * @return a MediaPeer instance
     * @throws MediaException if the uri is not playable or some other error condition occurs
     */
    public MediaPeer createMediaPeer( URI uri ) throws MediaException {
        
        // initializing
        if (!init())
            throw new MediaException("CoreVideo peers are not initialized.");
        
        // The support check happens here; initMedia() then opens the native movie and reads the
        // tracks.
        if (canPlay(uri) == PlaybackMode.None)
            throw new MediaException("CoreVideo does not support this movie format.");
        
        CoreVideoMedia peer = new CoreVideoMedia(uri);
        peer.initMedia();
        return peer;
    }
}
