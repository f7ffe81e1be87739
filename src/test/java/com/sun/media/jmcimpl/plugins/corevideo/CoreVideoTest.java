package com.sun.media.jmcimpl.plugins.corevideo;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.PlayerPeer;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Through the stand-in for the library CoreVideoSupport, on a JVM that takes itself for Mac OS X.
 * bars.mov: one second of 160x120 SMPTE bars (75 %) at 10 frames a second, Motion JPEG, with a
 * 440 Hz tone in 22.05 kHz AAC.
 */
public class CoreVideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void onMacOSX() {
        // Set before any provider is made, so the peer is chosen as on Mac OS X.
        System.setProperty("os.name", "Mac OS X");
    }

    @Test
    public void providerPlaysTheMov() throws Exception {
        // A fresh copy in the test's own temporary folder for each test.
        MediaProvider provider = new MediaProvider(Peers.copy("bars.mov", tmp.getRoot()).toURI());
        PlayerPeer peer = Peers.of(provider);
        assertTrue(peer instanceof CoreVideoPlayer);
        Peers.Events events = new Peers.Events(provider);
        // while paused, the rate waits for the start
        provider.setRate(2.0);
        // Gives a rate handed on too early time to reach the peer.
        Thread.sleep(50);
        assertEquals(1.0, peer.getRate(), 0);

        provider.play();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        // The rate held while paused reaches the peer once playback starts.
        assertEquals(2.0, peer.getRate(), 0);
        Peers.assertBars(Peers.paint(provider, 160, 120), Peers.SMPTE_BARS);
        assertTrue(provider.getMediaTime() > 0);

        provider.setMediaTime(0.5);
        AudioControl audio = provider.getControl(AudioControl.class);
        audio.setVolume(0.25f);
        audio.setBalance(0.5f);
        // Lets the seek, volume and balance reach the peer before they are read back.
        Thread.sleep(100);
        assertTrue(provider.getMediaTime() >= 0.5);
        assertEquals(0.25f, peer.getVolume(), 0);
        assertEquals(0.5f, peer.getBalance(), 0);
        // At rate 2 the rest of the second takes well under the 5 s allowed.
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        assertFalse(provider.isPlaying());
    }

    @Test
    public void mediaDescribesTheMov() throws Exception {
        Peers.assertBarsMedia(new Media(Peers.copy("bars.mov", tmp.getRoot()).toURI()),
                EncodingType.Encoding.AAC, 22050f, ContainerType.Container.MOV);
    }
}
