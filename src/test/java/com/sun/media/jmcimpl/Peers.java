/*
 * Helpers for the playback tests. They reach into a MediaProvider by reflection to get the peer it
 * picked, and copy test media from the classpath into a folder or serve it from a loopback HTTP
 * server. They also check a Media's track description, wait for events and check a painted frame.
 * A typical test builds the provider, checks the peer class with of, and creates Events before
 * play() so no start or frame is missed. It then waits on the latches and passes paint's image to
 * assertBars, which judges each pixel with near.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.VideoRenderControl;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmc.event.VideoRendererListener;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.net.httpserver.HttpServer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * What the playback tests share: the peer a provider picked, test media, the events that arrive
 * and the frame painted.
 */
public class Peers {

    // the top bars of FFmpeg's SMPTE pattern, at 75 %: grey, yellow, cyan, green, magenta, red, blue
    public static final int[] SMPTE_BARS = {0xc0c0c0, 0xc0c000, 0x00c0c0, 0x00c000, 0xc000c0, 0xc00000, 0x0000c0};

    /**
     * Reads MediaProvider's private field "player" through reflection, so a rename of that field
     * shows up here as NoSuchFieldException. If the field holds something other than a PlayerPeer,
     * the cast throws ClassCastException.
     */
    public static PlayerPeer of(MediaProvider provider) throws Exception {
        Field field = MediaProvider.class.getDeclaredField("player");
        field.setAccessible(true);
        return (PlayerPeer) field.get(provider);
    }

    /**
     * The resource is looked up under /media/ on the classpath and written under the same name
     * into dir. A resource that is not there makes getResourceAsStream return null, so
     * readAllBytes throws NullPointerException.
     */
    public static File copy(String resource, File dir) throws Exception {
        File file = new File(dir, resource);
        try (InputStream in = Peers.class.getResourceAsStream("/media/" + resource)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    /**
     * Serves body at path on a loopback port; the caller stops the server.
     */
    public static HttpServer serve(String path, final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port; uri() reads the chosen one back from the
        // server's address. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so only requests under path reach this
        // handler. Each of them gets status 200 and the whole body, with no support for ranges.
        // Other paths get the server's own 404.
        server.createContext(path, exchange -> {
            // The exact length goes in Content-Length. An empty body would pass 0, which this API
            // takes to mean a chunked response of unknown length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // With no executor set, requests are handled on the server's own thread until stop() is
        // called.
        server.start();
        return server;
    }

    public static URI uri(HttpServer server, String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * Checks the description of the one-second bars made by FFmpeg: Motion JPEG 160x120 at 10
     * frames a second, then a mono audio track.
     */
    public static void assertBarsMedia(Media media, EncodingType.Encoding audioEncoding, float sampleRate,
            ContainerType.Container container) {
        // Exactly two tracks are required, with video at index 0 and audio at index 1. Any other
        // order fails the casts below with ClassCastException.
        assertEquals(2, media.getMediaTracks().size());
        VideoTrack video = (VideoTrack) media.getMediaTracks().get(0);
        assertEquals(EncodingType.Encoding.MJPEG, video.getEncodingType().getEncoding());
        assertEquals(new Dimension(160, 120), video.getFrameSize());
        // The frame rate may differ from 10 by up to 0.01, and the duration below from one second
        // by up to 0.05 s. The sample rate must match exactly.
        assertEquals(10f, video.getFrameRate(), 0.01);
        AudioTrack audio = (AudioTrack) media.getMediaTracks().get(1);
        assertEquals(audioEncoding, audio.getEncodingType().getEncoding());
        assertEquals(1, audio.getChannels());
        assertEquals(sampleRate, audio.getSampleRate(), 0);
        assertEquals(1.0, media.getDuration(), 0.05);
        assertEquals(container, media.getContainerType().getContainer());
    }

    /**
     * Waits for END_OF_MEDIA among the events that a peer posts.
     */
    public static void awaitEndOfMedia(BlockingQueue<MediaEvent> events) throws Exception {
        // Each poll waits up to 5 s for the next event, and null fails at once. Every event other
        // than an END_OF_MEDIA state is skipped, so the total wait is bounded only per event.
        MediaEvent event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event);
        } while (!(event instanceof MediaStateEvent)
                || ((MediaStateEvent) event).getMediaState() != MediaStateEvent.MediaState.END_OF_MEDIA);
    }

    /**
     * A new TYPE_INT_RGB image starts all black, so if nothing is painted, assertBars sees black
     * pixels. The frame is painted into the full width × height rectangle.
     */
    public static BufferedImage paint(MediaProvider provider, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        provider.getControl(VideoRenderControl.class).paintVideoFrame(image.getGraphics(),
                new Rectangle(0, 0, width, height));
        return image;
    }

    /**
     * Counts the events of a provider down.
     */
    public static class Events implements MediaStateListener, VideoRendererListener {
        /**
         * Each latch is counted down by one callback. frames needs three videoFrameUpdated calls
         * before await returns true; the others need one.
         */
        public final CountDownLatch started = new CountDownLatch(1);
        public final CountDownLatch frames = new CountDownLatch(3);
        public final CountDownLatch ended = new CountDownLatch(1);
        public final CountDownLatch repeated = new CountDownLatch(1);

        /**
         * Registers on both the state listeners and the video renderer's listeners. It must be
         * built before play() to catch playerStarted, and it needs the provider to have a
         * VideoRenderControl.
         */
        public Events(MediaProvider provider) {
            provider.addMediaStateListener(this);
            provider.getControl(VideoRenderControl.class).addVideoRendererListener(this);
        }

        public void playerStarted(MediaStateEvent event) { started.countDown(); }
        /**
         * Stops are not counted.
         */
        public void playerStopped(MediaStateEvent event) {}
        public void endOfMediaReached(MediaStateEvent event) { ended.countDown(); }
        public void playerRepeated(MediaStateEvent event) { repeated.countDown(); }
        public void videoFrameUpdated(VideoRendererEvent event) { frames.countDown(); }
    }

    /**
     * Checks the bars of a test pattern across the width of the image, a quarter down.
     */
    public static void assertBars(BufferedImage image, int[] bars) {
        // Samples the centre of each bar at x = width·(2i+1)/(2n), multiplying before the integer
        // divide. With width 160 and 7 bars: bar 0 gives 160/14 = 11, bar 6 gives 2080/14 = 148.
        // The row is height/4, which is 30 for a height of 120.
        for (int i = 0; i < bars.length; i++) {
            int rgb = image.getRGB(image.getWidth() * (2 * i + 1) / (2 * bars.length), image.getHeight() / 4);
            if (!near(rgb, bars[i])) {
                // getRGB includes the alpha byte, so the message shows for example ff0000c0 for a
                // blue pixel.
                throw new AssertionError("bar " + i + ": " + Integer.toHexString(rgb));
            }
        }
    }

    /**
     * Whether the pixel is within 48 of the colour in each component.
     */
    public static boolean near(int rgb, int expected) {
        // Shifts 0, 8 and 16 check blue, green and red; alpha is ignored. 0xbfc2c1 is near
        // 0xc0c0c0, while 0x808080 differs by 64 in each part and is not.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 48) {
                return false;
            }
        }
        return true;
    }
}
