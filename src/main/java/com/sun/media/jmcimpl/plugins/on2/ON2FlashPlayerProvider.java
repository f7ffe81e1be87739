/*
 * Registers FLV and FXM containers and decides whether this plugin can play a URI. canPlay reads
 * the UseJavaPlayer system property, loads the native decoder library once and checks the file
 * extension. It then parses up to the first video tag and accepts only VP6 codecs before deferring
 * to the default provider. createPlayerPeer and createMediaPeer build the player and the
 * description peers; the player needs the native library loaded first.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.NativeLibLoader;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedVideoData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaData;
import com.sun.media.jmcimpl.spi.DefaultPlayerPeerProvider;
import com.sun.media.jmcimpl.spi.MediaPeerProvider;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;

import java.io.BufferedInputStream;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ON2FlashPlayerProvider extends DefaultPlayerPeerProvider implements MediaPeerProvider {

    /**
     * Extension lists are given without a dot and are also matched against URI suffixes by
     * ON2FlashMedia.getContainerType.
     */
    static ContainerType[]  myMediaFileTypes = new ContainerType[] {
	new ContainerType(ContainerType.Container.FLV, "Flash Video", 
			  new String[] {"flv"},  
			  new String[] {"video/flv"}),
	new ContainerType(ContainerType.Container.FXM, "Sun FX Media", 
			  new String[] {"fxm"},  
			  new String[] {"video/fxm"})
    };

    private final static String[] libs2Load = new String[] {
			    			"on2_decoder"
    };
    /**
     * Counts libraries still to load; libs2Load.length - libs2LoadCount is the index of the next
     * one. With one library, a successful load takes it from 1 to 0.
     */
    private static int libs2LoadCount = libs2Load.length;

    /**
     * Once the count reaches 0, later calls return true immediately. On a link error the count
     * stays at the failing library, so the next call retries from that library.
     */
    private synchronized boolean init() {
        if (libs2LoadCount == 0) {
            return true;
        }
	  
        java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
            public Object run() {
                try {
                    do {
                        NativeLibLoader.loadLibrary(libs2Load[libs2Load.length - libs2LoadCount]);
                        libs2LoadCount--;
                    } while (libs2LoadCount > 0);
                } catch (UnsatisfiedLinkError e) {
                    // The index here still points at the library that failed, because the
                    // decrement is skipped when loadLibrary throws.
                    System.err.println("Unable to load " + libs2Load[libs2Load.length - libs2LoadCount] + " lib");
                    System.err.println("java.library.path=\"" + System.getProperty("java.library.path", "") + "\"");
                }
                return null;
            }
        });
        return (libs2LoadCount == 0);
    }

    public ON2FlashPlayerProvider() {
        super(myMediaFileTypes, PlaybackMode.Lightweight);
    }

    public static ContainerType[] getSupportedContainers() {
	return myMediaFileTypes;
    }

    private static String useJavaPlayer = null;

    @Override
    public PlaybackMode canPlay(URI uri) {
	java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
		public Object run() {
		    // The property is read on every call; it is unset or "none" disables this plugin.
		    useJavaPlayer = System.getProperty("com.sun.media.jmc.UseJavaPlayer");
		    return null;
		}
	    });
	if( useJavaPlayer == null || useJavaPlayer.compareToIgnoreCase("none") == 0)
	    return PlaybackMode.None;
	
	boolean audioOnly = false;

	// The value "audio" allows only files that hold no video, which the check after opening
	// enforces. Any other value allows full playback.
	if(useJavaPlayer.compareToIgnoreCase("audio") == 0)
	    audioOnly = true;

	if (!init()) 
	    return PlaybackMode.None;

	try {
	    // Only the path suffix is checked here, before any stream is opened.
	    if( !uri.getPath().endsWith(".fxm") && !uri.getPath().endsWith(".flv"))
		return PlaybackMode.None;

            FlvParser flvParser = new FlvParser(new BufferedInputStream(ON2FlashPlayer.normalize(uri).toURL().openStream()));

			MediaData mediaData = null;
            if(audioOnly && flvParser.flvInfo.containsVideo)
                return PlaybackMode.None;
            // Skips non-video items until the first compressed video tag. If the stream ends
            // first, the exception lands in the catch below and yields None.
            do {
            	mediaData = flvParser.getData();
            } while (!(mediaData instanceof CompressedVideoData));// Intend to pick up first flv tag that's 'video'
            // Check if we could handle...
            byte[] data    = ((CompressedVideoData)mediaData).getData();
            FlvVideoTag vtag = flvParser.readVideoTag(data);

            flvParser = null;
 
	    // support VP6 only
	    if (vtag.codecID != FlvVideoTag.VP6_VIDEO_PACKET &&
		vtag.codecID != FlvVideoTag.VP6_ALPHA_VIDEO_PACKET) {
		return PlaybackMode.None;
	    }
	    // Any exception while opening or parsing, including end of stream, means the URI cannot be
	    // played.
	    return super.canPlay(uri);
	} catch(Exception e) {
	    return PlaybackMode.None;
	}
    }

    @Override
    public PlayerPeer createPlayerPeer(URI uri) throws MediaException {
        // The native library must be loaded before a player is built, since its VP6 decoder calls
        // native code.
        if (!init()) throw new MediaException("ON2 peer has not been initialized.");

	PlayerPeer peer = null;  
        try {
            peer = new ON2FlashPlayer(uri);
        } catch (MediaException ex) {
            if (peer != null) peer.dispose();
            throw ex;
        }
        return peer;
    }

    @Override
    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return ON2FlashPlayer.class;
    }

    /**
     * Any mode other than None counts as decodable, so this goes through the same property,
     * library and codec checks as canPlay.
     */
    public boolean canDecode(URI uri) { 
	return canPlay(uri) != PlaybackMode.None; 
    } 
    
    public MediaPeer createMediaPeer(URI uri) throws MediaException {
        MediaPeer peer = null;
        try {
            peer = new ON2FlashMedia(uri);
        } catch (MediaException ex) {
            throw ex;
        }
        return peer;
    }
}
