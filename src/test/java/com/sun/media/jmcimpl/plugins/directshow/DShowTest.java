package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Dimension;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Through the stand-in for the library jmc, on a JVM that takes itself for Windows. bars.avi: one
 * second of 160x120 SMPTE bars (75 %) at 10 frames a second, Motion JPEG, with a 440 Hz tone in
 * 8 kHz PCM.
 */
public class DShowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void onWindows() throws Exception {
        // the JDK's socket options pick their platform by os.name once, so that happens first
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", "Windows XP");
    }

    private static Peers.Events playUntilFrames(MediaProvider provider) throws Exception {
        Peers.Events events = new Peers.Events(provider);
        provider.play();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void providerPlaysTheAvi() throws Exception {
        MediaProvider provider = new MediaProvider(Peers.copy("bars.avi", tmp.getRoot()).toURI());
        PlayerPeer peer = Peers.of(provider);
        assertTrue(peer instanceof DShowPlayer);
        Peers.Events events = playUntilFrames(provider);
        Peers.assertBars(Peers.paint(provider, 160, 120), Peers.SMPTE_BARS);
        assertTrue(provider.getMediaTime() > 0);

        provider.setMediaTime(0.6);
        provider.setRate(2.0);
        AudioControl audio = provider.getControl(AudioControl.class);
        audio.setVolume(0.25f);
        audio.setBalance(-0.5f);
        Thread.sleep(100);
        assertTrue(provider.getMediaTime() >= 0.6);
        assertEquals(2.0, peer.getRate(), 0);
        assertEquals(0.25f, peer.getVolume(), 0);
        assertEquals(-0.5f, peer.getBalance(), 0);
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        assertFalse(provider.isPlaying());
    }

    @Test
    public void mediaDescribesTheAvi() throws Exception {
        Media media = new Media(Peers.copy("bars.avi", tmp.getRoot()).toURI());
        assertEquals(2, media.getMediaTracks().size());
        VideoTrack video = (VideoTrack) media.getMediaTracks().get(0);
        assertEquals(EncodingType.Encoding.MJPEG, video.getEncodingType().getEncoding());
        assertEquals(new Dimension(160, 120), video.getFrameSize());
        assertEquals(10f, video.getFrameRate(), 0.01);
        AudioTrack audio = (AudioTrack) media.getMediaTracks().get(1);
        assertEquals(EncodingType.Encoding.PCM, audio.getEncodingType().getEncoding());
        assertEquals(1, audio.getChannels());
        assertEquals(8000f, audio.getSampleRate(), 0);
        assertEquals(1.0, media.getDuration(), 0.05);
        assertEquals(ContainerType.Container.AVI, media.getContainerType().getContainer());
    }

    @Test
    public void playsOverHttp() throws Exception {
        final byte[] body = Files.readAllBytes(Peers.copy("bars.avi", tmp.getRoot()).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bars.avi", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MediaProvider provider = new MediaProvider(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/bars.avi"));
            assertTrue(Peers.of(provider) instanceof DShowPlayer);
            Peers.Events events = playUntilFrames(provider);
            Peers.assertBars(Peers.paint(provider, 160, 120), Peers.SMPTE_BARS);
            assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
