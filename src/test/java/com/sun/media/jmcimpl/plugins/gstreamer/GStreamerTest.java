/*
 * Plays bars.ogv through the GStreamer peer, checking painted frames, duration, frame size,
 * volume, seeks while playing, and start and stop times. Other tests cover many open and close
 * cycles, the description of Ogg and WAV media, a child JVM that must exit after playing, and the
 * supported container list. Sound checks read the length of AudioOut.file() and divide it by 4 ×
 * 44100 to get seconds.
 */
package com.sun.media.jmcimpl.plugins.gstreamer;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.AudioOut;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.PlayerPeer;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * bars.ogv: one second of 160x120 SMPTE bars at 10 frames a second, Theora, with a 440 Hz mono
 * Vorbis tone at 44.1 kHz.
 */
public class GStreamerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the top bars: white, yellow, cyan, green, magenta, red, blue
    static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff};

    @Test
    public void providerPlaysTheOgv() throws Exception {
        URI uri = Peers.copy("bars.ogv", tmp.getRoot()).toURI();
        MediaProvider provider = new MediaProvider(uri);
        PlayerPeer peer = Peers.of(provider);
        assertTrue(peer instanceof GSTPlayerPeer);
        Peers.Events events = new Peers.Events(provider);

        // The clock starts before play(), so the wall-time check below includes start-up.
        long start = System.nanoTime();
        provider.play();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        assertEquals(1.0, provider.getDuration(), 0.05);
        assertEquals(new Dimension(160, 120), peer.getFrameSize());
        // BARS are full-intensity colours, unlike the 75 % SMPTE_BARS of the .mov and .avi files.
        Peers.assertBars(Peers.paint(provider, 160, 120), BARS);
        assertTrue(provider.getMediaTime() > 0);

        provider.getControl(AudioControl.class).setVolume(0.25f);
        // Polls every 10 ms until half the media has played, so the seek to 0.1 below goes
        // backwards. There is no time limit on this loop.
        while (provider.getMediaTime() < 0.5) {
            Thread.sleep(10);
        }
        provider.setMediaTime(0.1);
        Thread.sleep(100);
        // About 0.1 s after landing at 0.1, the time should be near 0.2. Staying under 0.45 shows
        // the backward seek took effect.
        assertTrue(provider.getMediaTime() < 0.45);
        assertEquals(0.25f, peer.getVolume(), 0.01);
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        assertFalse(provider.isPlaying());
        // the sound card keeps time: 0.5 s, then 0.9 s after the seek, and only that much sound
        assertTrue(System.nanoTime() - start > 1.2e9);
        // The source is cleared before the sound file is measured.
        provider.setSource(null);
        // With 44100 frames of 4 bytes a second, 1.5 s is 264600 bytes. The allowed range is 1.2
        // to 1.8 s.
        assertEquals(1.5, AudioOut.file().length() / (4 * 44100.0), 0.3);
    }

    @Test
    public void startAndStopTimesBoundThePlayback() throws Exception {
        MediaProvider provider = new MediaProvider(Peers.copy("bars.ogv", tmp.getRoot()).toURI());
        assertEquals(Boolean.TRUE, provider.getCapabilities().get(MediaProvider.CapabilityKey.SUPPORTS_SEEKING));
        Peers.Events events = new Peers.Events(provider);
        // setMediaTime returns the time reached, which must be exactly 0.2 while paused.
        assertEquals(0.2, provider.setMediaTime(0.2), 0);
        Thread.sleep(300);
        // Start 0.5 and stop 0.8 leave a 0.3 s window, and playback must begin from the start
        // time, not from the 0.2 seek. The check below allows 0.05 under 0.5.
        provider.setStartTime(0.5);
        provider.setStopTime(0.8);
        provider.play();
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        assertTrue(provider.getMediaTime() >= 0.45);
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        provider.setSource(null);
        // 0.3 s of sound, then the silence that the sink's buffer holds at the end
        assertEquals(0.5, AudioOut.file().length() / (4 * 44100.0), 0.15);
    }

    /**
     * The native peer goes only once the main loop is done with its bus messages.
     */
    @Test
    public void openPlayAndCloseOverAndOver() throws Exception {
        URI uri = Peers.copy("bars.ogv", tmp.getRoot()).toURI();
        // The sleep cycles through 0, 10, 20, 30 and 40 ms. Over 30 rounds each provider is closed
        // at varying points after play, including at once.
        for (int i = 0; i < 30; i++) {
            MediaProvider provider = new MediaProvider(uri);
            provider.play();
            Thread.sleep(i % 5 * 10);
            provider.setSource(null);
        }
    }

    @Test
    public void mediaDescribesPcmInAWav() throws Exception {
        File wav = tmp.newFile("tone.wav");
        // 22050 Hz, 16-bit, stereo, signed, little-endian, so a frame is 4 bytes. 22050 zero bytes
        // give 22050 / 4 = 5512 frames, a quarter second of silence.
        AudioFormat format = new AudioFormat(22050, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050]), format, 22050 / 4),
                AudioFileFormat.Type.WAVE, wav);
        // The first track must be an AudioTrack, or the cast throws.
        AudioTrack track = (AudioTrack) new Media(wav.toURI()).getMediaTracks().get(0);
        assertEquals(EncodingType.Encoding.PCM, track.getEncodingType().getEncoding());
        assertEquals(2, track.getChannels());
    }

    /**
     * Starts to play the source named on the command line, and returns.
     */
    public static void main(String[] args) throws Exception {
        // main runs in the child JVM of aProgramThatPlayedWithGStreamerEnds. It returns right
        // after play(), so that JVM ends only if playback leaves no thread that keeps it alive.
        new MediaProvider(new URI(args[0])).play();
    }

    @Test
    public void aProgramThatPlayedWithGStreamerEnds() throws Exception {
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.net.www.protocol.file=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                GStreamerTest.class.getName(), Peers.copy("bars.ogv", tmp.getRoot()).toURI().toString())
                .inheritIO().start();
        try {
            // waitFor returns false if the child still runs after 20 s, and the exit code must be
            // 0.
            assertTrue(java.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, java.exitValue());
        } finally {
            // Kills the child if it is still alive; it has no effect once the child has exited.
            java.destroyForcibly();
        }
    }

    @Test
    public void mediaDescribesTheOgv() throws Exception {
        Media media = new Media(Peers.copy("bars.ogv", tmp.getRoot()).toURI());
        VideoTrack video = null;
        AudioTrack audio = null;
        // Track order is not assumed; any track that is not video is cast to AudioTrack. If either
        // kind is absent, its variable stays null and the first assertion on it throws
        // NullPointerException.
        for (MediaTrack track : media.getMediaTracks()) {
            if (track instanceof VideoTrack) {
                video = (VideoTrack) track;
            } else {
                audio = (AudioTrack) track;
            }
        }
        assertEquals(EncodingType.Encoding.THEORA, video.getEncodingType().getEncoding());
        assertEquals(new Dimension(160, 120), video.getFrameSize());
        assertEquals(10.0f, video.getFrameRate(), 0.01);
        assertEquals(EncodingType.Encoding.VORBIS, audio.getEncodingType().getEncoding());
        assertEquals(1, audio.getChannels());
        assertEquals(44100f, audio.getSampleRate(), 0);
        assertEquals(1.0, media.getDuration(), 0.05);
        assertEquals(ContainerType.Container.OGG, media.getContainerType().getContainer());
    }

    @Test
    public void gstreamerTypesAreSupported() {
        boolean hasOgg = false;
        for (ContainerType type : MediaProvider.getSupportedContainerTypes()) {
            // One type that is OGG and whose toString begins with "GStreamer" is enough, since the
            // flags are ORed.
            hasOgg |= type.getContainer() == ContainerType.Container.OGG
                    && type.toString().startsWith("GStreamer");
        }
        assertTrue(hasOgg);
    }
}
