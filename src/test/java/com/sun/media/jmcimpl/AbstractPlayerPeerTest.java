/*
 * Tests AbstractPlayerPeer through ClockPeer, a plugin with a fixed clock whose setSource and
 * prerollMovie queue the matching media event on the peer's executor. Each test gets a playing
 * peer from playing(), which sets the event queue and a source, starts, and waits for the first
 * state event. The helper next takes the next event of a given type from that queue. The helper
 * settle waits until a no-op task on the peer's executor has run. The tests cover the reported
 * frame size, frame times, seeks, stop events and dispose.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.SizeChangedEvent;
import com.sun.media.jmc.event.VideoRendererEvent;

import java.awt.Dimension;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class AbstractPlayerPeerTest {

    /**
     * A plugin whose clock stands at 2.7 s; it reports a flipped 640x480 picture, a duration of
     * 10 s and a new frame at each poll, and records the seeks and the polls.
     */
    static class ClockPeer extends AbstractPlayerPeer {
        static final double time = 2.7;
        final List<Double> seeks = new ArrayList<Double>();
        /**
         * volatile because the test thread reads the count while the peer may call plugin_newFrame
         * from another thread.
         */
        volatile int polls;

        protected void plugin_setSource(URI inURI) {
            getExecutor().execute(new Execute_mediaEvent(eventMediaAvailable));
        }
        protected void plugin_prerollMovie() {
            getExecutor().execute(new Execute_mediaEvent(eventPrerollComplete));
        }
        protected void plugin_getMovieProperties() {
            NativePlayerPeerProperties props = new NativePlayerPeerProperties();
            // The negative height marks the picture as flipped; getFrameSize is expected to report
            // 640x480 anyway.
            props.imageSize = new Dimension(640, -480);
            props.duration = 10;
            props.mediaTime = time;
            syncMovieProperties(props);
        }
        protected boolean plugin_newFrame() {
            polls++;
            return true;
        }
        protected double plugin_getMediaTime() { return time; }
        /**
         * synchronized since the list is written here and read by the test after settle.
         */
        protected synchronized void plugin_setMediaTime(double inTime) { seeks.add(inTime); }
        protected void plugin_provideCleanContext() {}
        protected void plugin_start() {}
        protected void plugin_stop() {}
        protected void plugin_pause() {}
        protected void plugin_setStartTime(double inStartTime) {}
        protected void plugin_setStopTime(double inStopTime) {}
        protected void plugin_setRate(double inNewRate) {}
        protected void plugin_setVolume(float dB) {}
        protected void plugin_setBalance(float inBalance) {}
        protected void plugin_setFader(float inFader) {}
        protected boolean plugin_endOfMedia() { return false; }
        protected void plugin_transferFrame(int[] pixels, int width, int height) {}
        public MediaPeer getMediaPeer() { return null; }
    }

    private final LinkedBlockingQueue<MediaEvent> events = new LinkedBlockingQueue<MediaEvent>();

    private ClockPeer playing() throws Exception {
        ClockPeer peer = new ClockPeer();
        peer.setEventQueue(events);
        // The /a/../ path is expected to name the same source as file:/movie.test, which the seek
        // test relies on.
        peer.setSource(URI.create("file:/a/../movie.test"));
        peer.start();
        assertNotNull(next(MediaStateEvent.class));
        return peer;
    }

    private <T extends MediaEvent> T next(Class<T> type) throws InterruptedException {
        // Events of other types are dropped; the result is null after 5 s with none of the type.
        for (MediaEvent event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    private static void settle(AbstractPlayerPeer peer) throws Exception {
        peer.getExecutor().submit(() -> {}).get();
    }

    @Test
    public void aFlippedPictureHasItsSizeOnce() throws Exception {
        ClockPeer peer = playing();
        // Only the absolute height counts, and since the size never changes, no SizeChangedEvent
        // may arrive within 200 ms.
        assertEquals(new Dimension(640, 480), peer.getFrameSize());
        Thread.sleep(200);
        int sizeEvents = 0;
        for (MediaEvent event : events) {
            sizeEvents += (event instanceof SizeChangedEvent) ? 1 : 0;
        }
        assertEquals(0, sizeEvents);
        peer.dispose();
    }

    @Test
    public void framesCarryTheirTimeAndStopAtDispose() throws Exception {
        ClockPeer peer = playing();
        // The frame event carries the media time in units of 100 ns: 2.7 s times 10,000,000 is
        // 27,000,000.
        assertEquals(27000000, next(VideoRendererEvent.class).getValue());
        peer.dispose();
        // After dispose and a settled task, the poll count must not change over 200 ms, showing
        // that frame polling has stopped.
        settle(peer);
        int polls = peer.polls;
        Thread.sleep(200);
        assertEquals(polls, peer.polls);
    }

    @Test
    public void seeksStayInTheMediaAndTheSameSourceRewindsToTheStart() throws Exception {
        ClockPeer peer = playing();
        // A seek to 25 s, past the 10 s duration, is clamped to 10.0; setting the same source
        // again seeks to the start time of 1.5, so the list reads [10.0, 1.5].
        peer.setMediaTime(25);
        peer.setStartTime(1.5);
        peer.setSource(URI.create("file:/movie.test"));
        settle(peer);
        assertEquals("[10.0, 1.5]", peer.seeks.toString());
        peer.dispose();
    }

    @Test
    public void stopSendsOneStoppedEvent() throws Exception {
        ClockPeer peer = playing();
        // Exactly one STOPPED event must be among the events queued so far.
        peer.stop();
        settle(peer);
        int stopped = 0;
        for (MediaEvent event : events) {
            if (event instanceof MediaStateEvent
                    && ((MediaStateEvent) event).getMediaState() == MediaStateEvent.MediaState.STOPPED) {
                stopped++;
            }
        }
        assertEquals(1, stopped);
        peer.dispose();
    }
}
