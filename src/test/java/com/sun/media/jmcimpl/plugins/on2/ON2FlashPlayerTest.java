/*
 * Plays vp6_mp3.flv through MediaProvider with the Java player chosen by a system property. The
 * tests check painted colours, frame timing, end-of-media time and the decoded tone. They also
 * check that auto-repeat over HTTP still ends, that FlvParser seeks land on frame times, and that
 * the player provider honours the property. The property is set inside each test and cleared after
 * it, because the provider reads it when asked.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.VideoRenderControl;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmc.event.VideoRendererListener;
import com.sun.media.jmcimpl.AudioOut;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider.PlaybackMode;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * vp6_mp3.flv: 2 s of a 640x480 VP6 test card at 10 frames a second, with a 440 Hz MP3 tone.
 */
public class ON2FlashPlayerTest {

    private static final URI FLV = new File("../shared/media/vp6_mp3.flv").getAbsoluteFile().toURI();
    private static final URI MARKED = new File("../shared/media/vp6_mark5.flv").getAbsoluteFile().toURI();
    /**
     * The value "all" selects the Java player for the provider; "none" makes the player provider
     * answer PlaybackMode.None.
     */
    private static final String PROPERTY = "com.sun.media.jmc.UseJavaPlayer";

    // the row of colours under the grey scale: yellow, blue, green, red, orange, magenta
    private static final int[] COLOURS = {0xf7d100, 0x0122fa, 0x0dfb00, 0xfb0002, 0xf68d02, 0xf902ec};

    /**
     * Clearing the property keeps one test's choice of player from leaking into the next.
     */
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
        // Each latch is waited on for up to five seconds, so a player that never starts or never
        // renders fails rather than hangs.
        assertTrue(events.started.await(5, TimeUnit.SECONDS));
        assertTrue(events.frames.await(5, TimeUnit.SECONDS));
        BufferedImage frame = Peers.paint(provider, 640, 480);
        // the same picture, kept in its proportions, in the right half of a wider image
        BufferedImage wide = new BufferedImage(1280, 480, BufferedImage.TYPE_INT_RGB);
        provider.getControl(VideoRenderControl.class).paintVideoFrame(wide.getGraphics(),
                new java.awt.Rectangle(640, 0, 640, 480));
        for (int i = 0; i < COLOURS.length; i++) {
            // Samples are taken 64 pixels apart along row 175, one in each colour bar, starting at
            // x = 160.
            int rgb = frame.getRGB(160 + 64 * i, 175);
            assertTrue("colour " + i + ": " + Integer.toHexString(rgb), Peers.near(rgb, COLOURS[i]));
            // In the wide image the picture starts at x = 640, so each sample moves by 640 to 800
            // + 64 * i.
            assertTrue("colour " + i + " on the right", Peers.near(wide.getRGB(800 + 64 * i, 175), COLOURS[i]));
        }
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        // The tone must come out at 440 Hz when the audio output is read back at 44100 samples a
        // second.
        assertEquals(440, AudioOut.dominantFrequency(AudioOut.read(), 44100));
    }

    /**
     * vp6_mark5.flv: the same, but for frame 5 (0.5 s), which is the one picture unlike the others.
     */
    @Test
    public void eachPictureIsShownAtItsTimeToTheLast() throws Exception {
        System.setProperty(PROPERTY, "all");
        final MediaProvider provider = new MediaProvider(MARKED);
        final List<Double> frames = new ArrayList<Double>();
        // A one-element array lets the anonymous listener record the time, with -1 meaning not yet
        // seen.
        final double[] marked = {-1};
        provider.getControl(VideoRenderControl.class).addVideoRendererListener(new VideoRendererListener() {
            public void videoFrameUpdated(VideoRendererEvent event) {
                frames.add(provider.getMediaTime());
                // the marked picture is dark where the others are white
                if (marked[0] < 0 && !Peers.near(Peers.paint(provider, 640, 480).getRGB(300, 420), 0xffffff)) {
                    marked[0] = provider.getMediaTime();
                }
            }
        });
        final BlockingQueue<MediaStateEvent> ended = new LinkedBlockingQueue<MediaStateEvent>();
        provider.addMediaStateListener(new MediaStateListener() {
            public void playerStarted(MediaStateEvent event) {}
            public void playerStopped(MediaStateEvent event) {}
            public void endOfMediaReached(MediaStateEvent event) { ended.add(event); }
            public void playerRepeated(MediaStateEvent event) {}
        });
        provider.play();
        // poll returns null if no end event arrives within five seconds, which assertNotNull then
        // reports.
        MediaStateEvent end = ended.poll(5, TimeUnit.SECONDS);
        assertNotNull(end);
        assertEquals(2.0, end.getTime(), 0.05);
        // Two seconds at 10 frames a second gives 20 frames, each of which must be shown once.
        assertEquals(20, frames.size());
        // Frame 5 at 10 frames a second falls at 0.5 s, so the marked picture must appear within
        // 0.05 s of that.
        assertEquals(0.5, marked[0], 0.05);
    }

    /**
     * Over http the FLV cannot seek, so it cannot repeat: it ends, and stops.
     */
    @Test(timeout = 30000)
    public void repeatOverHttpEndsWhereTheMediaEnds() throws Exception {
        // Serving over HTTP gives the player a source it cannot seek in.
        HttpServer server = Peers.serve("/a.flv", Files.readAllBytes(new File(FLV).toPath()));
        try {
            ON2FlashPlayer player = new ON2FlashPlayer(Peers.uri(server, "/a.flv"));
            BlockingQueue<MediaEvent> events = new LinkedBlockingQueue<MediaEvent>();
            player.setEventQueue(events);
            // With auto-repeat on, the test passes only if an end-of-media event still arrives;
            // the 30-second timeout catches a player that never reports one.
            player.setAutoRepeat(true);
            player.start();
            Peers.awaitEndOfMedia(events);
            player.stop();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void seeksLandOnTheFrameOfTheTime() throws Exception {
        FlvParser parser = new FlvParser(new File(MARKED));
        // The empty loop reads ahead until a frame at or after 0.5 s, so the seeks below start
        // from mid-stream.
        while (parser.getData().getTime() < 0.5) {
        }
        // Frames lie on a 0.1 s grid, so each seek returns exactly the time asked for, both
        // forward and back.
        assertEquals(1.2, parser.seek(1.2), 0);
        assertEquals(0.3, parser.seek(0.3), 0);
        try {
            while (true) {
                parser.getData();
            }
        } catch (EOFException end) {
        }
        // Even after the parser reached EOFException, a seek must still work, and the next data
        // must carry the seek's time.
        assertEquals(1.0, parser.seek(1.0), 0);
        assertEquals(1.0, parser.getData().getTime(), 0);
    }

    @Test
    public void withThePropertyNoneTheProviderAnswersNone() {
        ON2FlashPlayerProvider provider = new ON2FlashPlayerProvider();
        // canPlay reads the property on each call, so changing it between calls on one provider
        // changes the answer.
        System.setProperty(PROPERTY, "none");
        assertEquals(PlaybackMode.None, provider.canPlay(FLV));
        System.setProperty(PROPERTY, "all");
        assertEquals(PlaybackMode.Lightweight, provider.canPlay(FLV));
    }
}
