/*
 * Describes one media item through DirectShow without playing it. A DShowEngine that has accepted
 * the URI fills the size, duration and frame rate fields and reports each track, and
 * loadProperties turns these into VideoTrack and AudioTrack entries. A constructor either probes
 * the URI itself or reuses an engine handed in by DShowProvider or by a DShowPlayer. The engine
 * has one owner at a time: when a player exists, or once getPlayerPeer has built one, the media
 * drops its reference. Container type comes only from the URI's suffix, and no metadata is
 * returned.
 */
package com.sun.media.jmcimpl.plugins.directshow;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DShowMedia implements MediaPeer {

    /**
     * Track type codes as returned by engine.getTrackType (DShowEngine's TYPE_ codes). Only the
     * audio and video codes produce MediaTrack entries.
     */
    private static final int UNKNOWN_TRACK_TYPE = 3;
    private static final int AUDIO_TRACK_TYPE   = 1;
    private static final int VIDEO_TRACK_TYPE   = 0;
    private static final int TEXT_TRACK_TYPE    = 2;
    private static final int MPEG_TRACK_TYPE    = 4;
    private static final int MUSIC_TRACK_TYPE   = 5;
    private static final int TIME_CODE_TRACK_TYPE = 6;


    // width set by getMovieProperties
    protected int width = 0;
    // height set by getMovieProperties
    protected int height = 0;
    // duration set by getMovieProperties
    protected double duration = 0;

    /**
     * Frames per second given to each VideoTrack built in loadProperties; it stays 0 unless
     * engine.getMovieProperties assigns it.
     */
    protected float fps = 0;

    URI uri = null;
    /**
     * Answers all property and track queries; it is null once a player owns the engine, which
     * makes getPlayerPeer probe the URI anew.
     */
    private DShowEngine engine = null;
    private DShowPlayer player = null;
    
    private int totalTracks = 0;

    /**
     * Filled by loadProperties, which every public constructor reaches, so it is non-null after
     * construction; it can hold fewer entries than totalTracks because only audio and video tracks
     * are added.
     */
    private List<MediaTrack> mediaTracks = null;
    
    private DShowMedia() {
        engine = null;
        player = null;
        uri = null;
    }

    public DShowMedia(URI theUri) throws MediaException {
        this();
        uri = theUri;
        // canPlay gives null for an unplayable URI, and loadProperties then throws MediaException.
        engine = DShowEngine.canPlay(uri, true);
        loadProperties();
    }

    public DShowMedia(DShowPlayer thePlayer, DShowEngine theEngine) {
        this();
        // use this constructor if you construct a player BEFORE the media.
        // This occurs in the case where a player is created from a URI.
        engine = theEngine;
        player = thePlayer;
        loadProperties();
        // With a player present the engine belongs to it, so this media never hands the same
        // engine to a second player.
        if (null != player)
            engine = null;
    }

    public DShowMedia(DShowEngine engine, URI theURI) {
        // A null player keeps the engine here for getPlayerPeer to pass on; uri is set afterwards
        // because the delegated constructor leaves it null.
        this(null, engine);
        this.uri = theURI;
    }

    private void loadProperties() {
        if (null == engine) {
            throw new MediaException("DirectShow does not support this movie format.");
        }
        // Must run before the track loop: each VideoTrack reads getFrameSize() and fps, which stay
        // 0 until the engine fills them.
        engine.getMovieProperties(this);

        totalTracks = engine.getNumTracks(this);
        mediaTracks = new ArrayList<MediaTrack>(totalTracks);

        for (int i = 0; i < totalTracks; i++) {
            int trackType = engine.getTrackType(this, i);
            String trackFormat = engine.getTrackFormat(this, i);
            engine.getTrackIsEnabled(this, i);

            // Tests run in order and the first match wins, so a format naming both H.263 and JPEG
            // becomes H263; H.264 and Windows Media Video 9 must begin the string, the others may
            // appear anywhere, and anything unmatched becomes CUSTOM with the engine's text as
            // description.
            if (trackType == VIDEO_TRACK_TYPE) {
                EncodingType encodingType;

                if (trackFormat.contains("H.263")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.H263,
                                             trackFormat);
                } else if (trackFormat.startsWith("H.264")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.H264,
                                             trackFormat);
                } else if (trackFormat.startsWith("Windows Media Video 9")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.WMVIDEO9,
                                             trackFormat);
                } else if (trackFormat.contains("Theora")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.THEORA,
                                             trackFormat);
                } else if (trackFormat.contains("JPEG")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.MJPEG,
                                             trackFormat);
                } else {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.CUSTOM,
                                             trackFormat);
                }
                VideoTrack track = new VideoTrack(encodingType, "Video Track",
                                                  getFrameSize(), fps, false);
                mediaTracks.add(track);
            } else if (trackType == AUDIO_TRACK_TYPE) {
                EncodingType encodingType;

                // Only the exact string mp4a gets a replaced description; every other branch keeps
                // the engine's text, and a format containing both Vorbis and AAC is classed VORBIS
                // because that test comes first.
                if (trackFormat.equals("mp4a")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.MPEG4AUDIO,
                                             "MPEG-4 Audio");
                } else if (trackFormat.contains("Vorbis")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.VORBIS,
                                             trackFormat);
                } else if (trackFormat.contains("AAC")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.AAC,
                                             trackFormat);
                } else if (trackFormat.contains("mp3") ||
                        trackFormat.contains("MPEG Layer 3")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.MPEG1LAYER3,
                                             trackFormat);
                } else if (trackFormat.equals("WMA2")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.WMAUDIO8,
                                             trackFormat);
                } else if (trackFormat.contains("Windows Media Audio 9")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.WMAUDIO9,
                                             trackFormat);
                } else if (trackFormat.contains("16-bit Integer (Little Endian)")) {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.PCM,
                                             trackFormat);
                } else {
                    encodingType =
                            new EncodingType(EncodingType.Encoding.CUSTOM,
                                             trackFormat);
                }

                // Channels and sample rate are queried per track, whereas all video tracks share
                // one frame size.
                int channels = engine.getChannels(this, i);
                long sampleRate = engine.getSampleRate(this, i);

                AudioTrack track = new AudioTrack(encodingType, "Audio Track",
                                                  channels, Locale.US,
                                                  sampleRate);
                mediaTracks.add(track);
            }
        } // for each track
    }

    /**
     * Checks whether the whole ASCII URI ends with each extension of the provider's types, in
     * array order, and returns the first match or null; .../song.mp3 ends with mp3, listed by the
     * MPEG1 type, so MPEG1 is returned. The test is case-sensitive, needs no dot, fails when a
     * query follows the name, and needs uri non-null.
     */
    public ContainerType getContainerType() {
        ContainerType[] types = DShowProvider.getSupportedContainerTypes();
        String uriString = uri.toASCIIString();
        for (int i = 0; i < types.length; ++i) {
            String[] extensions = types[i].getExtensions();
        for (int k = 0; k < extensions.length; ++k) {
            if (uriString.endsWith(extensions[k])) {
                return types[i];
            }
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

    public Map<String, Object> getMetadata() {
        return null;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    /**
     * The first call after construction with an engine passes that engine, this media and uri to
     * the new player and then clears engine; later calls, or media built alongside a player, get a
     * player that probes the URI itself. If construction throws, engine is still held, so a retry
     * can reuse it.
     */
    public PlayerPeer getPlayerPeer() {
        player = null;
        try {
            if (null != engine) {
                player = new DShowPlayer(this, engine, uri);
                engine = null;
            } else {
                player = new DShowPlayer(uri);
            }
        } catch (MediaException ex) {
            if (player != null) {
                player.dispose();
                player = null;
            }
            throw ex;
        }
        return player;
    }
}
