/*
 * Plugs MPEG audio into the MediaPlayer framework by supplying an MP3Parser for files or network
 * streams and an MP3Decoder for audio, with no video decoder. Track and metadata queries go to the
 * parser only when it is an MP3Parser. The track list is built once, from the parser's audio
 * track.
 */
package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.MediaPeer;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.media.jmcimpl.plugins.javapeer.AudioDecoder;
import com.sun.media.jmcimpl.plugins.javapeer.MediaParser;
import com.sun.media.jmcimpl.plugins.javapeer.MediaPlayer;
import com.sun.media.jmcimpl.plugins.javapeer.VideoDecoder;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MP3Player extends MediaPlayer implements MediaPeer {

    /**
     * Built on first use; stays null while the parser has no track, so later calls retry.
     */
    private List<MediaTrack> audioTracks;

    /**
     * Plays the URI given as the first argument for ten seconds, then moves to 120 seconds.
     */
    public static void main(String[] args) throws Throwable {
        String source = args[0];
        try {
            MediaPlayer player = new MP3Player(new URI(source));
            player.start();
            Thread.currentThread().sleep(10000);
            player.setMediaTime(120);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    MP3Player(URI uri)
            throws MediaException {
        super(uri);
    }

    @Override
    public MediaParser getMediaParser(File file) {
        return new MP3Parser(file);
    }

    @Override
    public MediaParser getMediaParser(MediaNetworkProvider provider) {
        return new MP3Parser(provider);
    }

    @Override
    public AudioDecoder getAudioDecoder() {
        return new MP3Decoder();
    }

    @Override
    public VideoDecoder getVideoDecoder(int width, int height) {
        return null;
    }

    public List<MediaTrack> getMediaTracks() {
        if (audioTracks == null && mediaParser != null) {
            if (mediaParser instanceof MP3Parser) {
                MP3Parser parser = (MP3Parser) mediaParser;
                AudioTrack audioTrack = parser.getAudioTrack();
                if (audioTrack != null) {
                    audioTracks = new ArrayList<MediaTrack>();
                    audioTracks.add(audioTrack);
                }
            } else {
                // For a parser of another type an empty list is cached, which the return below
                // turns into null.
                audioTracks = new ArrayList<MediaTrack>();
            }
        }

        // Callers get null, never an empty list.
        return audioTracks == null || audioTracks.isEmpty() ? null : audioTracks;
    }

    public ContainerType getContainerType() {
        // The only entry of MP3Provider's type table.
        return MP3Provider.MEDIA_TYPES[0];
    }

    public Map<String, Object> getMetadata() {
        if (mediaParser == null || !(mediaParser instanceof MP3Parser)) {
            return null;
        }

        MP3Parser parser = (MP3Parser) mediaParser;
        return parser.getMetadata();
    }

    public PlayerPeer getPlayerPeer() {
        return null;
    }
}
