/*
 * Describes one media URI by opening it natively, reading its track list into VideoTrack and
 * AudioTrack objects, and closing it again. The constructor only stores the URI. initMedia must
 * run before getMediaTracks returns anything but null. It maps each native track format string to
 * an EncodingType by substring tests. getContainerType works from the URI text alone, matching its
 * ending against the provider's extension lists.
 */
package com.sun.media.jmcimpl.plugins.corevideo;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;

import java.awt.Dimension;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CoreVideoMedia implements MediaPeer {
    
    /**
     * Native track type codes as returned by _getTrackType; initMedia builds tracks only for
     * VIDEO_TRACK_TYPE and AUDIO_TRACK_TYPE and skips every other code.
     */
    private static final int UNKNOWN_TRACK_TYPE = 0;
    private static final int AUDIO_TRACK_TYPE   = 1;
    private static final int VIDEO_TRACK_TYPE   = 2;
    private static final int TEXT_TRACK_TYPE    = 3;
    private static final int MPEG_TRACK_TYPE    = 4;
    private static final int MUSIC_TRACK_TYPE   = 5;
    private static final int TIME_CODE_TRACK_TYPE   = 6;
    
    /**
     * These start at zero; getFrameSize, getDuration and each video track built in initMedia read
     * them as they stand.
     */
    private int width = 0;
    private int height = 0;
    private double duration = 0;
    private float fps = 0;
    private URI uri = null;
    private int totalTracks = 0;
    /**
     * Stays null until initMedia has run with a nonzero native handle.
     */
    private List<MediaTrack> mediaTracks = null;
    
    native long _initMedia();
    native void _openMedia(long moviePtr, String uriStr, String libPath, String userDir);
    native void _closeMedia(long moviePtr);
    native long _getSampleRate(long moviePtr, int trackIndex);
    native int _getChannels(long moviePtr, int trackIndex);
    native int _getNumTracks(long moviePtr);
    native boolean _getTrackIsEnabled(long moviePtr, int trackIndex);
    native int _getTrackType(long moviePtr, int trackIndex);
    native String _getTrackFormat(long moviePtr, int trackIndex);
    native void _getMovieProperties(long moviePtr);
    
    /**
     * CoreVideoMedia constructor
     */
    public CoreVideoMedia(URI theUri) throws MediaException {
        super();
        this.uri = theUri;
    }
    
    /**
     * Reads the tracks through a short-lived native handle: create it, open it, read the movie
     * properties, query each track index from 0 to totalTracks - 1, then close it. If _initMedia
     * returns 0, nothing is opened and mediaTracks stays null.
     */
    void initMedia() throws MediaException {
        EncodingType encodingType;
        VideoTrack videoTrack;
        AudioTrack audioTrack;
        String uriStr = uri.toASCIIString();
        int trackType;
        
        // The system property reads run inside doPrivileged so they use this code's own
        // permissions rather than those of every caller on the stack.
        String libPath = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.library.path");
            }   
        }); 
        String userDir = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("user.dir");
            }   
        }); 
        
        long moviePtr = _initMedia();
        if (moviePtr != 0) {
            _openMedia(moviePtr, uriStr, libPath, userDir);
            _getMovieProperties(moviePtr);
            totalTracks = _getNumTracks(moviePtr);
            mediaTracks = new ArrayList<MediaTrack>(totalTracks);
            
            for (int i = 0; i < totalTracks; i++) {
                trackType = _getTrackType(moviePtr, i);
                // A null format string would make the contains and startsWith tests below throw
                // NullPointerException.
                String trackFormat = _getTrackFormat(moviePtr, i);
                _getTrackIsEnabled(moviePtr, i);
                
                if (trackType == VIDEO_TRACK_TYPE) {  // video only
                    // Tests run in order and the first hit wins. "H.263" may appear anywhere,
                    // while "H.264" and "Windows Media Video 9" must begin the string, so "H.264
                    // AVC" maps to H264. Anything unmatched keeps its raw text as CUSTOM.
                    if (trackFormat.contains("H.263")) {
                        encodingType = new EncodingType(EncodingType.Encoding.H263, trackFormat);
                    } else if (trackFormat.startsWith("H.264")) {
                        encodingType = new EncodingType(EncodingType.Encoding.H264, trackFormat);
                    } else if (trackFormat.startsWith("Windows Media Video 9")) {
                        encodingType = new EncodingType(EncodingType.Encoding.WMVIDEO9, trackFormat);
                    } else if (trackFormat.contains("Theora")) {
                        encodingType = new EncodingType(EncodingType.Encoding.THEORA, trackFormat);
                    } else if (trackFormat.contains("JPEG")) {
                        encodingType = new EncodingType(EncodingType.Encoding.MJPEG, trackFormat);
                    } else {
                        encodingType = new EncodingType(EncodingType.Encoding.CUSTOM, trackFormat);
                    }
                    
                    // Every video track gets the same movie-wide frame size and fps, not per-track
                    // values.
                    videoTrack = new VideoTrack(encodingType, 
                            "Video Track", 
                            getFrameSize(), fps, false);
                    mediaTracks.add(videoTrack);
                } else if (trackType == AUDIO_TRACK_TYPE) {  // audio
                    // Only the exact text "mp4a" gets the fixed description "MPEG-4 Audio"; every
                    // other case passes the native format string through. Order matters: a string
                    // containing both "Vorbis" and "AAC" maps to VORBIS.
                    if (trackFormat.equals("mp4a")) {
                        encodingType = new EncodingType(EncodingType.Encoding.MPEG4AUDIO, "MPEG-4 Audio");
                    } else if (trackFormat.contains("Vorbis")) {
                        encodingType = new EncodingType(EncodingType.Encoding.VORBIS, trackFormat);
                    } else if (trackFormat.contains("AAC")) {
                        encodingType = new EncodingType(EncodingType.Encoding.AAC, trackFormat);
                    } else if (trackFormat.contains("mp3") || trackFormat.contains("MPEG Layer 3")) {
                        encodingType = new EncodingType(EncodingType.Encoding.MPEG1LAYER3, trackFormat);
                    } else if (trackFormat.equals("WMA2")) {
                        encodingType = new EncodingType(EncodingType.Encoding.WMAUDIO8, trackFormat);
                    } else if (trackFormat.contains("Windows Media Audio 9")) {
                        encodingType = new EncodingType(EncodingType.Encoding.WMAUDIO9, trackFormat);
                    } else if (trackFormat.contains("16-bit Integer (Little Endian)")) {
                        encodingType = new EncodingType(EncodingType.Encoding.PCM, trackFormat);
                    } else {
                        encodingType = new EncodingType(EncodingType.Encoding.CUSTOM, trackFormat);
                    }
                    int channels = _getChannels(moviePtr, i);
                    long sampleRate = _getSampleRate(moviePtr, i);
                    
                    // Audio tracks are always tagged with Locale.US, whatever the native track
                    // holds.
                    audioTrack = new AudioTrack(encodingType, 
                            "Audio Track", 
                            channels,Locale.US,sampleRate);
                    mediaTracks.add(audioTrack);
                }
            }
            
            _closeMedia(moviePtr);
        }
    }
    
    /**
     * Matches by case-sensitive string suffix against each supported type in array order and
     * returns the first hit, or null if none matches. Extensions carry no dot, so
     * "file:/a/clip.mov" ends with "mov" and yields the MOV type, while "CLIP.MOV" matches
     * nothing.
     */
    public ContainerType getContainerType() {
        ContainerType[] supportedTypes = CoreVideoProvider.getSupportedContainerTypes();
        String uriStr = uri.toASCIIString();
        
        for (int i = 0 ; i < supportedTypes.length; i++) {
            String[] ext = supportedTypes[i].getExtensions();
            for (int k = 0; k < ext.length; k++) {
                if (uriStr.endsWith(ext[k]))
                    return supportedTypes[i];
            }
        }
        
        return null;
    }
    
    public double getDuration() {
        return duration;
    }
    
    public Dimension getFrameSize() {
        return new Dimension(width, height);
    }
    
    /**
     * Always returns null.
     */
    public Map<String, Object> getMetadata() {
        // no meta-data supported
        return null;
    }
    
    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    /**
     * Always returns null; this class supplies no player.
     */
    public PlayerPeer getPlayerPeer() {
        return null;
    }
}
