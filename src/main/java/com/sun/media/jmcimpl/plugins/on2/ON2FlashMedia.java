/*
 * Describes an FLV or FXM resource without playing it, giving its duration, frame size, tracks,
 * container type and a metadata map. The constructor opens the resource as a file or URL stream
 * and registers itself as metadata listener on a FlvParser. It then reads the header and pulls
 * parser data until the first item arrives. onMetadata, the listener callback, sets the size,
 * duration, sample rate, channel and frame-rate fields and fills the metadata map. The track list
 * is built from those fields together with the header flags. The getters return this stored state,
 * and getPlayerPeer gives no player.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.plugins.javapeer.MediaData;
import com.sun.media.jmcimpl.plugins.javapeer.Metadata;
import com.sun.media.jmcimpl.plugins.javapeer.MetadataListener;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The implementation class of FlashMedia peer.
 *
 */
public class ON2FlashMedia implements MediaPeer,MetadataListener{

	// audio and video tracks.
	private static final int UNKNOWN_TRACK_TYPE = 0;
	private static final int AUDIO_TRACK_TYPE = 1;
	private static final int VIDEO_TRACK_TYPE = 2;
	private static final int TEXT_TRACK_TYPE = 3;
	private static final int MPEG_TRACK_TYPE = 4;
	private static final int MUSIC_TRACK_TYPE = 5;
	private static final int TIME_CODE_TRACK_TYPE = 6;

	private URI uri;

	private FlvParser flvParser;


	private int frameWidth;
	private int frameHeight;
	private List<MediaTrack> mediaTracks;
	private double duration;
	/**
	 * Filled by onMetadata with readable keys such as "Video Data Rate" or "Frame Rate (FPS)".
	 * getMetadata hands out this same map instance, not a copy.
	 */
	Map<String, Object> metadata = new HashMap<String, Object>();

	/**
	 * Rebuild the URI from its components, using an empty host if none is set
	 * @param uri of the file
	 * @return normalized URI, or the given URI if it cannot be rebuilt
	 */
	static URI normalize(URI uri) {
	     // A URI without a host is rebuilt with an empty host instead of null; the other parts are
	     // kept as they are. If the rebuilt string does not parse, the input URI is returned
	     // unchanged.
	     try {
            String host = ((uri.getHost() != null) ? uri.getHost() : "");
	     URI   normUri = new URI(
		        uri.getScheme(), 
		        uri.getUserInfo(),
		        host,
		        uri.getPort(), 
		        uri.getPath(), 
		        uri.getQuery(), 
		        uri.getFragment()
		      ); 
	     return normUri;
	    } catch (java.net.URISyntaxException ex) {
		    return uri;
	    }
	}
	private int totalTracks = 0;
    /**
     * These defaults stand whenever the metadata has no framerate or stereo entry: 29.97 fps and
     * one channel. sampleRate stays 0 without audiosamplerate.
     */
    private double	fps = 29.97;		
    private long sampleRate;
    private long channels = 1;

	/**
	 * Constructor.
	 * @param theUri the URI for the media.
	 * @throws MediaException
	 */
	public ON2FlashMedia(URI theUri)
	            throws MediaException {
	    uri = theUri;
	    mediaTracks = null;
	    // Negative infinity marks an unknown duration until a "duration" metadata entry replaces
	    // it.
	    duration = Double.NEGATIVE_INFINITY;
	    // File URIs are read directly through a File built from the normalized URI. Every other
	    // scheme is opened as a URL stream.
	    if (theUri.getScheme().equalsIgnoreCase("file")) {
		try {

			flvParser = new FlvParser(new FileInputStream(new File(normalize(uri))));
		} catch (java.io.FileNotFoundException fnfe) {
		    throw new MediaException("Specified media file not found: " + fnfe.getMessage());
		}
	    }
	    else { //for others we start with URL ...
		// The URL stream errors are mapped as follows: a malformed URL or missing file becomes
		// MediaException, and any other IOException becomes MediaUnavailableException.
		try {
		   flvParser = new FlvParser(new BufferedInputStream(normalize(theUri).toURL().openStream()));

		} catch (java.net.MalformedURLException mfue) {
		    throw new MediaException("Malformed URL for media " + mfue.getMessage());
		} catch (java.io.FileNotFoundException fnfe) {
		    throw new MediaException("Specified media file not found: " + fnfe.getMessage());
		} catch (IOException e) {
			throw new MediaUnavailableException(e);
		}
	    }

	    // The listener is registered before the header and data are read, so metadata met while
	    // reading already reaches onMetadata.
	    flvParser.addMetadataListener(this);
        AudioTrack audioTrack = null;
        VideoTrack videoTrack = null;
        FlashHeader fxmHeader = flvParser.readHeader();
        // the first tags carry onMetaData, which the tracks are built from
        MediaData mediaData = null;
        // Keeps pulling until the parser returns a non-null item. Reaching end of stream first
        // means the resource has no media data and is reported as corrupted.
        while (mediaData == null) {
            try {
                mediaData = flvParser.getData();
            } catch (EOFException eofe) {
                throw new MediaCorruptedException("No media data in " + uri);
            } catch (IOException ioe) {
                throw new MediaUnavailableException(ioe);
            }
        }
        // bit 4: audio present
        if ((fxmHeader.flags & 4) != 0) {
            totalTracks++;
            String trackFormat = "MP3";
            EncodingType encodingType = new EncodingType(EncodingType.Encoding.MPEG1LAYER3, trackFormat);
            // Audio is always described as MP3. The channel count and sample rate are whatever
            // metadata set before this point.
            audioTrack = new AudioTrack(encodingType, "MP3", (int)channels, Locale.US, sampleRate);
        }
        // bit 1: video present
        if ((fxmHeader.flags & 1) != 0) {
            totalTracks++;
            String trackFormat = "VP6";
            EncodingType encodingType = new EncodingType(EncodingType.Encoding.VP6, trackFormat);
            // The frame size is 0 by 0 unless width and height metadata arrived while reading.
            Dimension frameSize = new Dimension(frameWidth, frameHeight);
		videoTrack = new VideoTrack(encodingType, "VP6", frameSize, (float) fps);
		
        }
        // When both are present, the list holds the audio track first and the video track second;
        // it is empty if neither header flag is set.
        mediaTracks = new ArrayList<MediaTrack>(totalTracks);
        if (audioTrack != null)
            mediaTracks.add(audioTrack);
        if (videoTrack != null)
            mediaTracks.add(videoTrack);


	}


	/**
	 * Matches each entry key exactly and ignores values of the wrong type: most keys need a
	 * Double, and stereo needs a Boolean. Doubles stored as ints are truncated, so a width of
	 * 640.7 becomes 640. Unknown keys are skipped.
	 */
	public void onMetadata(Double time, List<Metadata> mdl) {
		Iterator<Metadata> iter = mdl.iterator();
		while(iter.hasNext()) {
			Metadata md = iter.next();
			if (md.getKey().contentEquals("width")) {
				if (md.getValue() instanceof Double)
					frameWidth = (int)((Double)md.getValue()).doubleValue();
			}
			else if (md.getKey().contentEquals("height")) {
				if (md.getValue() instanceof Double)
					frameHeight = (int)((Double)md.getValue()).doubleValue();
			}
			else if (md.getKey().contentEquals("duration")) {
				if (md.getValue() instanceof Double)
					duration = ((Double)md.getValue()).doubleValue();
			}
			else if (md.getKey().contentEquals("videodatarate")) {
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Video Data Rate", (int)((Double)md.getValue()).doubleValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			else if (md.getKey().contentEquals("audiodatarate")) {
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Audio Data Rate", (int)((Double)md.getValue()).doubleValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			else if (md.getKey().contentEquals("audiosamplerate")) {
				if (md.getValue() instanceof Double)
					sampleRate = (long)(((Double)md.getValue()).doubleValue());
			}
			else if (md.getKey().contentEquals("stereo")) {
				// A stereo value of true gives 2 channels and false gives 1.
				if (md.getValue() instanceof Boolean)
					channels = ((Boolean)md.getValue()).booleanValue() ? 2 : 1;
			}
			else if (md.getKey().contentEquals("framerate")) {
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Frame Rate (FPS)", ((Double)md.getValue()).doubleValue());
						// The frame rate is both published in the map and kept in fps, which the
						// constructor uses for the video track.
						fps = ((Double)md.getValue()).doubleValue();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			else if (md.getKey().contentEquals("audiocodecid")) {
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Audio Codec Id", (int)((Double)md.getValue()).doubleValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			else if (md.getKey().contentEquals("audiodelay")) {
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Audio Delay", (int)((Double)md.getValue()).doubleValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			else if (md.getKey().contentEquals("videocodecid"))
				if (md.getValue() instanceof Double)
					try {
						metadata.put("Video Codec Id", (int)((Double)md.getValue()).doubleValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
	}

	/**
	 * Get the media duration.
	 * @return the duration
	 */
	public double getDuration(){
		return duration;
	}

	/**
	 * Obtain the media's container type
	 * @return the MediaType for the container
	 */
	public ContainerType getContainerType(){
	    // Matches the end of the ASCII URI string against each supported container's extensions,
	    // in array order. For example, "file:/clips/a.flv" ends with "flv" and yields the Flash
	    // Video type. If no extension matches, the result is null.
	    ContainerType[] types = ON2FlashPlayerProvider.getSupportedContainers();
	    String uriString = uri.toASCIIString();
	    for (int i = 0; i < types.length; i++) {
		String[] extensions = types[i].getExtensions();
		for(int k = 0; k < extensions.length; k++) {
		    if(uriString.endsWith(extensions[k]))
			return types[i];
		}
	    }
	    return null;


	}

	/**
	 * Get the media's frame dimentions
	 *
	 * @return the size of frame image
	 */
	public Dimension getFrameSize(){
		// Returns a new Dimension on each call, so callers cannot change the stored width and
		// height through it.
		return new Dimension(frameWidth, frameHeight);
	}

	/**
	 * Get all meta data of the media.
	 *
	 * @return the metadata that are represented as a map.
	 */
	public Map<String, Object> getMetadata(){
		return metadata;
	}

	/**
	 * Get all tracks of the media.
	 *
	 * @return the list of media tracks.
	 */
	public List<MediaTrack> getMediaTracks(){
		return mediaTracks;
	}

	private void printMediaProperties() {
		System.out.println("uri             : " + uri);
		System.out.println("container type  : " + getContainerType());
	}

    /** Obtain a PlayerPeer for this MediaPeer, only valid for certain media
     * formats.
     * @return the PlayerPeer, or null if no player peer exists.
     */
    public PlayerPeer getPlayerPeer() {
		// This media peer has no player of its own; players come from
		// ON2FlashPlayerProvider.createPlayerPeer.
		return null;
    }

}
