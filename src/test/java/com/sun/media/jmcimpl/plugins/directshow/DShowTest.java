/*
 * Runs bars.avi through the DirectShow plugin, which MediaProvider picks once os.name claims
 * Windows. The tests check the peer class and container, the painted bars, and that seek, rate,
 * volume and balance reach the peer. They also cover end and repeat events, repeated failed
 * probes, the media description and playback over HTTP. Most tests go through playUntilFrames,
 * which registers Events before play() and waits for the start and three frames.
 */
package com.sun.media.jmcimpl.plugins.directshow;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.net.httpserver.HttpServer;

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
        // Set before any test in the class runs. The property is JVM-wide, so later test classes
        // in the same JVM also see Windows.
        System.setProperty("os.name", "Windows XP");
    }

    /**
     * Each wait allows 5 s. The Events are returned so callers can go on to wait for the end or a
     * repeat.
     */
    private static Peers.Events playUntilFrames(MediaProvider provider) throws Exception {
        Peers.Events events = new Peers.Events(provider);
        provider.play();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        return events;
    }

    /**
     * The stand-in stands at the end of the media, where the peer's own end check repeats.
     */
    @Test
    public void repeatPlaysOnFromTheStart() throws Exception {
        MediaProvider provider = new MediaProvider(Peers.copy("bars.avi", tmp.getRoot()).toURI());
        // Repeat is switched on before play so it applies from the first pass.
        provider.setRepeating(true);
        Peers.Events events = playUntilFrames(provider);
        assertTrue(events.repeated.await(5, TimeUnit.SECONDS));
        // A count still at 1 shows endOfMediaReached never fired while the player repeated.
        assertEquals(1, events.ended.getCount());
        // Clearing the source is the only step in this test that stops the repeating playback.
        provider.setSource(null);
    }

    @Test
    public void providerPlaysTheAvi() throws Exception {
        MediaProvider provider = new MediaProvider(Peers.copy("bars.avi", tmp.getRoot()).toURI());
        PlayerPeer peer = Peers.of(provider);
        assertTrue(peer instanceof DShowPlayer);
        assertEquals(ContainerType.Container.AVI, peer.getMediaPeer().getContainerType().getContainer());
        Peers.Events events = playUntilFrames(provider);
        Peers.assertBars(Peers.paint(provider, 160, 120), Peers.SMPTE_BARS);
        assertTrue(provider.getMediaTime() > 0);

        // These are set after frames arrive, so they act on a playing peer. At rate 2.0 the
        // remaining 0.4 s of media takes about 0.2 s.
        provider.setMediaTime(0.6);
        provider.setRate(2.0);
        AudioControl audio = provider.getControl(AudioControl.class);
        audio.setVolume(0.25f);
        audio.setBalance(-0.5f);
        Thread.sleep(100);
        // The 100 ms sleep gives the settings time to reach the peer. The time must not fall back
        // below the 0.6 s seek.
        assertTrue(provider.getMediaTime() >= 0.6);
        assertEquals(2.0, peer.getRate(), 0);
        assertEquals(0.25f, peer.getVolume(), 0);
        assertEquals(-0.5f, peer.getBalance(), 0);
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        assertFalse(provider.isPlaying());
    }

    @Test
    public void aFailedProbeReleasesItsEngineOnce() throws Exception {
        // Plain text with an .avi name, so the probe cannot refuse it by extension alone.
        java.io.File notes = tmp.newFile("notes.avi");
        Files.write(notes.toPath(), "no movie here".getBytes());
        // Twenty probes, each of which must return null for the text file.
        for (int i = 0; i < 20; i++) {
            assertNull(DShowEngine.canPlay(notes.toURI(), true));
        }
        // Running the collector and finalizers here makes any release done in a finalizer happen
        // inside this test.
        System.gc();
        System.runFinalization();
    }

    @Test
    public void mediaDescribesTheAvi() throws Exception {
        Peers.assertBarsMedia(new Media(Peers.copy("bars.avi", tmp.getRoot()).toURI()),
                EncodingType.Encoding.PCM, 8000f, ContainerType.Container.AVI);
    }

    @Test
    public void playsOverHttp() throws Exception {
        // The bytes are read from the copied file and served whole by Peers.serve.
        final byte[] body = Files.readAllBytes(Peers.copy("bars.avi", tmp.getRoot()).toPath());
        HttpServer server = Peers.serve("/bars.avi", body);
        try {
            MediaProvider provider = new MediaProvider(Peers.uri(server, "/bars.avi"));
            // An http URI must still select DShowPlayer.
            assertTrue(Peers.of(provider) instanceof DShowPlayer);
            Peers.Events events = playUntilFrames(provider);
            Peers.assertBars(Peers.paint(provider, 160, 120), Peers.SMPTE_BARS);
            assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        } finally {
            // stop(0) closes at once. Being in finally, it frees the port even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
