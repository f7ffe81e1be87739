package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmcimpl.AudioOut;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider.PlaybackMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * vp6_mp3.flv: 2 s of a 640x480 VP6 test card at 10 frames a second, with a 440 Hz MP3 tone.
 */
public class ON2FlashPlayerTest {

    private static final URI FLV = new File("../shared/media/vp6_mp3.flv").getAbsoluteFile().toURI();
    private static final String PROPERTY = "com.sun.media.jmc.UseJavaPlayer";

    // the row of colours under the grey scale: yellow, blue, green, red, orange, magenta
    private static final int[] COLOURS = {0xf7d100, 0x0122fa, 0x0dfb00, 0xfb0002, 0xf68d02, 0xf902ec};

    @After
    public void clearProperty() {
        System.clearProperty(PROPERTY);
    }

    @Test
    public void providerPlaysTheFlvWithTheJavaPlayer() throws Exception {
        System.setProperty(PROPERTY, "all");
        MediaProvider provider = new MediaProvider(FLV);
        assertTrue(Peers.of(provider) instanceof ON2FlashPlayer);
        Peers.Events events = new Peers.Events(provider);
        provider.play();
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        BufferedImage frame = Peers.paint(provider, 640, 480);
        for (int i = 0; i < COLOURS.length; i++) {
            int rgb = frame.getRGB(160 + 64 * i, 175);
            assertTrue("colour " + i + ": " + Integer.toHexString(rgb), Peers.near(rgb, COLOURS[i]));
        }
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        assertEquals(440, AudioOut.dominantFrequency(AudioOut.read(), 44100));
    }

    @Test
    public void withThePropertyNoneTheProviderAnswersNone() {
        ON2FlashPlayerProvider provider = new ON2FlashPlayerProvider();
        System.setProperty(PROPERTY, "none");
        assertEquals(PlaybackMode.None, provider.canPlay(FLV));
        System.setProperty(PROPERTY, "all");
        assertEquals(PlaybackMode.Lightweight, provider.canPlay(FLV));
    }
}
