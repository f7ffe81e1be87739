/*
 * Checks MediaProvider and Media from outside: the exceptions construction throws, the container
 * type list, defaults with no peer, audio settings, end-of-media and repeat handling, and a
 * repeated source. Tests that need a peer open URIs ending in .testpeer. They read the calls
 * recorded in the static TestPeerProvider.calls, clearing it first where order matters. They drive
 * state changes by putting events on TestPeerProvider.eventQueue through post.
 */
package com.sun.media.jmc;

import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.control.PlayControl;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.TestPeerProvider;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MediaProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingFileIsUnavailableAndUnknownKindUnsupported() throws Exception {
        // The missing file is never created; plain.xyz exists, but its extension is expected to be
        // refused as unsupported.
        URI missing = new File(tmp.getRoot(), "missing.avi").toURI();
        URI unknown = tmp.newFile("plain.xyz").toURI();
        try {
            new MediaProvider(missing);
            fail();
        } catch (MediaUnavailableException expected) {
        }
        try {
            new MediaProvider(unknown);
            fail();
        } catch (MediaUnsupportedException expected) {
        }
        // Media must report the same two failures as MediaProvider.
        try {
            new Media(missing);
            fail();
        } catch (MediaUnavailableException expected) {
        }
        try {
            new Media(unknown);
            fail();
        } catch (MediaUnsupportedException expected) {
        }
    }

    @Test
    public void supportedContainerTypesHaveNoDuplicates() {
        List<ContainerType> types = MediaProvider.getSupportedContainerTypes();
        // A set drops equal entries, so equal sizes mean the list holds no duplicates.
        assertEquals(types.size(), new HashSet<ContainerType>(types).size());
        boolean hasAvi = false;
        for (ContainerType type : types) {
            hasAvi |= type.getContainer() == ContainerType.Container.AVI;
        }
        assertTrue(hasAvi);
        // The extension match is expected to ignore letter case, but to fail once a query string
        // follows the name.
        assertTrue(MediaProvider.renderingControlSupported(URI.create("http://h/a.OGG")));
        assertFalse(MediaProvider.renderingControlSupported(URI.create("http://h/a.ogg?x=1")));
    }

    @Test
    public void providerWithoutPeer() {
        MediaProvider provider = new MediaProvider();
        // With no source there is no peer: every capability is false, there are no controls, and
        // the media time is negative infinity, yet play, pause and rate are still kept by the
        // provider.
        for (Object value : provider.getCapabilities().values()) {
            assertEquals(Boolean.FALSE, value);
        }
        assertTrue(provider.getControls().isEmpty());
        assertNull(provider.getControl(PlayControl.class));
        assertEquals(Double.NEGATIVE_INFINITY, provider.getMediaTime(), 0);
        provider.pause();
        assertFalse(provider.isPlaying());
        provider.play();
        assertTrue(provider.isPlaying());
        assertEquals(2.0, provider.setRate(2.0), 0);
        assertEquals(2.0, provider.getRate(), 0);
    }

    @Test
    public void audioSettingsReachThePeerAndSurviveMute() throws Exception {
        MediaProvider provider = new MediaProvider(URI.create("file:/a.testpeer"));
        AudioControl audio = provider.getControl(AudioControl.class);
        TestPeerProvider.calls.clear();
        // Volume is clamped to 1.0 and balance to -1.0, each setter returning the value it
        // applied.
        assertEquals(1.0f, audio.setVolume(3.0f), 0);
        // Muting sends volume 0 to the peer while getVolume still reports 1.0; unmuting sends 1.0
        // back, which gives the order of the expected calls.
        audio.setMute(true);
        assertEquals(1.0f, audio.getVolume(), 0);
        audio.setMute(false);
        assertEquals(-1.0f, audio.setBalance(-2.0f), 0);
        // Only calls starting with "set" are compared, so other calls made on the way don't affect
        // the result.
        TestPeerProvider.calls.removeIf(call -> !call.startsWith("set"));
        assertEquals("[setVolume(1.0), setVolume(0.0), setVolume(1.0), setBalance(-1.0)]",
                TestPeerProvider.calls.toString());
    }

    @Test
    public void endOfMediaPausesAndRepeatCountsPasses() throws Exception {
        // The listener is shared by both providers: end opens at the first end of media, ends
        // needs one from each provider, and repeats needs the two REPEAT events.
        final CountDownLatch end = new CountDownLatch(1);
        final CountDownLatch ends = new CountDownLatch(2);
        final CountDownLatch repeats = new CountDownLatch(2);
        MediaStateListener listener = new MediaStateListener() {
            public void playerStarted(MediaStateEvent event) {}
            public void playerStopped(MediaStateEvent event) {}
            public void endOfMediaReached(MediaStateEvent event) { end.countDown(); ends.countDown(); }
            public void playerRepeated(MediaStateEvent event) { repeats.countDown(); }
        };
        MediaProvider once = new MediaProvider(URI.create("file:/a.testpeer"));
        once.addMediaStateListener(listener);
        once.play();
        // Events are handled apart from this thread, so each check waits on a latch for up to 5 s.
        post(MediaStateEvent.MediaState.END_OF_MEDIA);
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // With no pass left, end of media is expected to pause the provider and send pause to the
        // peer.
        assertFalse(once.isPlaying());
        assertTrue(TestPeerProvider.calls.contains("pause"));

        MediaProvider thrice = new MediaProvider(URI.create("file:/b.testpeer"));
        thrice.addMediaStateListener(listener);
        // A play count of 3 turns auto repeat on at the peer; after two REPEAT events the count
        // reads 2 and auto repeat goes off, so the third pass ends normally.
        thrice.setPlayCount(3);
        thrice.play();
        assertTrue(TestPeerProvider.calls.contains("setAutoRepeat(true)"));
        post(MediaStateEvent.MediaState.REPEAT);
        post(MediaStateEvent.MediaState.REPEAT);
        assertTrue(repeats.await(5, TimeUnit.SECONDS));
        assertEquals(2, thrice.getCurrentPlayCount());
        assertTrue(TestPeerProvider.calls.contains("setAutoRepeat(false)"));

        // after the last pass, play counts from zero again; a pause in that run keeps the count
        post(MediaStateEvent.MediaState.END_OF_MEDIA);
        assertTrue(ends.await(5, TimeUnit.SECONDS));
        thrice.play();
        assertEquals(0, thrice.getCurrentPlayCount());
        post(MediaStateEvent.MediaState.REPEAT);
        // The count changes only when the event is handled, so wait until it leaves 0 before
        // pausing.
        while (thrice.getCurrentPlayCount() == 0) {
            Thread.sleep(10);
        }
        thrice.pause();
        // Playing after a pause resumes the same run, so the count stays 1 instead of going back
        // to 0.
        thrice.play();
        assertEquals(1, thrice.getCurrentPlayCount());
    }

    @Test
    public void anEqualSourceIsNotOpenedAgain() throws Exception {
        MediaProvider provider = new MediaProvider(URI.create("file:/a.testpeer"));
        Object peer = Peers.of(provider);
        TestPeerProvider.calls.clear();
        // This URI, built from its parts, equals the one given above, so the provider keeps its
        // peer and makes no peer call.
        provider.setSource(new URI("file", null, "/a.testpeer", null));
        assertSame(peer, Peers.of(provider));
        assertEquals("[]", TestPeerProvider.calls.toString());
    }

    @SuppressWarnings("unchecked")
    private static void post(MediaStateEvent.MediaState state) {
        // The event carries the state's name, the source tag "test" and the state.
        TestPeerProvider.eventQueue.offer(new MediaStateEvent(0, state.name(), "test", state));
    }
}
