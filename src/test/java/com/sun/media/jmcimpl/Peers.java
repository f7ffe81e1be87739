package com.sun.media.jmcimpl;

import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.control.VideoRenderControl;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.event.VideoRendererEvent;
import com.sun.media.jmc.event.VideoRendererListener;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * What the playback tests share: the peer a provider picked, test media, the events that arrive
 * and the frame painted.
 */
public class Peers {

    // the top bars of FFmpeg's SMPTE pattern, at 75 %: grey, yellow, cyan, green, magenta, red, blue
    public static final int[] SMPTE_BARS = {0xc0c0c0, 0xc0c000, 0x00c0c0, 0x00c000, 0xc000c0, 0xc00000, 0x0000c0};

    public static PlayerPeer of(MediaProvider provider) throws Exception {
        Field field = MediaProvider.class.getDeclaredField("player");
        field.setAccessible(true);
        return (PlayerPeer) field.get(provider);
    }

    public static File copy(String resource, File dir) throws Exception {
        File file = new File(dir, resource);
        try (InputStream in = Peers.class.getResourceAsStream("/media/" + resource)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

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
        public final CountDownLatch started = new CountDownLatch(1);
        public final CountDownLatch frames = new CountDownLatch(3);
        public final CountDownLatch ended = new CountDownLatch(1);

        public Events(MediaProvider provider) {
            provider.addMediaStateListener(this);
            provider.getControl(VideoRenderControl.class).addVideoRendererListener(this);
        }

        public void playerStarted(MediaStateEvent event) { started.countDown(); }
        public void playerStopped(MediaStateEvent event) {}
        public void endOfMediaReached(MediaStateEvent event) { ended.countDown(); }
        public void playerRepeated(MediaStateEvent event) {}
        public void videoFrameUpdated(VideoRendererEvent event) { frames.countDown(); }
    }

    /**
     * Checks the bars of a test pattern across the width of the image, a quarter down.
     */
    public static void assertBars(BufferedImage image, int[] bars) {
        for (int i = 0; i < bars.length; i++) {
            int rgb = image.getRGB(image.getWidth() * (2 * i + 1) / (2 * bars.length), image.getHeight() / 4);
            if (!near(rgb, bars[i])) {
                throw new AssertionError("bar " + i + ": " + Integer.toHexString(rgb));
            }
        }
    }

    /**
     * Whether the pixel is within 48 of the colour in each component.
     */
    public static boolean near(int rgb, int expected) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 48) {
                return false;
            }
        }
        return true;
    }
}
