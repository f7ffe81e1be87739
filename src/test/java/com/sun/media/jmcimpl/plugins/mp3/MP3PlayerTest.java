package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmc.Media;
import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.MediaProvider;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.OperationUnsupportedException;
import com.sun.media.jmc.control.AudioControl;
import com.sun.media.jmc.event.MediaEvent;
import com.sun.media.jmc.event.MediaStateEvent;
import com.sun.media.jmc.event.MediaStateListener;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.AudioOut;
import com.sun.media.jmcimpl.Peers;
import com.sun.media.jmcimpl.PlayerPeer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MP3PlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Package-visible so MpegAudioDecodingTest can write the same tone to its own file.
     */
    static byte[] tone() throws Exception {
        try (InputStream in = MP3PlayerTest.class.getResourceAsStream("/media/tone.mp3")) {
            return in.readAllBytes();
        }
    }

    /**
     * TemporaryFolder.newFile throws if media.jar already exists, so a test may call this only
     * once.
     */
    private URI toneInJar() throws Exception {
        File jar = tmp.newFile("media.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("tone.mp3"));
            out.write(tone());
        }
        // Builds for example jar:file:/tmp/junit1/media.jar!/tone.mp3, so the player reads through
        // the jar: scheme.
        return URI.create("jar:" + jar.toURI() + "!/tone.mp3");
    }

    @Test
    public void mainPlaysTheToneAndRefusesASeekPastTheEnd() throws Throwable {
        File file = Peers.copy("tone.mp3", tmp.getRoot());
        try {
            // main must end with OperationUnsupportedException; returning normally fails the test.
            MP3Player.main(new String[] {file.toURI().toString()});
            fail();
        } catch (OperationUnsupportedException expected) {
        }
        // The sound played is read back and analysed at 22050 samples a second.
        short[] pcm = AudioOut.read();
        assertEquals(440, AudioOut.dominantFrequency(pcm, 22050));
        // 2 s, less the two frames the decoder holds back: the line is played out
        assertEquals(1.96, pcm.length / 22050.0, 0.03);
    }

    @Test
    public void providerPlaysAnMp3FromAJar() throws Exception {
        // The listener registers only for state events, since the source is sound alone and
        // Peers.Events also subscribes to a video renderer.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        MediaProvider provider = new MediaProvider(toneInJar());
        provider.addMediaStateListener(new MediaStateListener() {
            public void playerStarted(MediaStateEvent event) { started.countDown(); }
            public void playerStopped(MediaStateEvent event) {}
            public void endOfMediaReached(MediaStateEvent event) { ended.countDown(); }
            public void playerRepeated(MediaStateEvent event) {}
        });
        PlayerPeer peer = Peers.of(provider);
        assertTrue(peer instanceof MP3Player);
        assertEquals(2.0, provider.getDuration(), 0.2);

        AudioControl audio = provider.getControl(AudioControl.class);
        // Muting must drive the peer's volume to 0. Unmuting must bring back the 0.5 set before.
        audio.setVolume(0.5f);
        assertEquals(0.5f, peer.getVolume(), 0);
        audio.setMute(true);
        assertEquals(0.0f, peer.getVolume(), 0);
        audio.setMute(false);
        assertEquals(0.5f, peer.getVolume(), 0);

        // The seek is made while stopped, and must land within 0.1 s of 1.0.
        provider.setMediaTime(1.0);
        assertEquals(1.0, provider.getMediaTime(), 0.1);
        long start = System.nanoTime();
        provider.play();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // the sound card takes the last second in real time
        assertTrue(System.nanoTime() - start > 0.8e9);
        assertFalse(provider.isPlaying());
        assertTrue(provider.getMediaTime() > 1.0);
    }

    /**
     * A media's peer takes the place of a playing one: a pipeline replaces the Java player, then
     * another pipeline replaces that one.
     */
    @Test
    public void mediaPeerReplacesAPlayingPeer() throws Exception {
        MediaProvider provider = new MediaProvider(toneInJar());
        provider.play();
        // 300 ms lets the MP3 be playing when its peer is replaced.
        Thread.sleep(300);
        provider.setPlayerPeerFromMedia(new Media(Peers.copy("bars.ogv", tmp.getRoot()).toURI()));
        PlayerPeer replaced = Peers.of(provider);
        assertEquals("GSTPlayerPeer", replaced.getClass().getSimpleName());
        provider.play();
        Thread.sleep(300);

        // A fresh folder gives a second copy at a different path from the file the first pipeline
        // plays.
        provider.setPlayerPeerFromMedia(new Media(Peers.copy("bars.ogv", tmp.newFolder()).toURI()));
        // the replaced pipeline is released
        assertNull(replaced.getMediaPeer());
        assertEquals(6, provider.getControls().size());
        // Built after the last replacement, so getControl in its constructor returns the current
        // peer's video control.
        Peers.Events events = new Peers.Events(provider);
        provider.play();
        assertTrue(events.ended.await(5, TimeUnit.SECONDS));
        // Clearing the source releases the last pipeline before the test ends.
        provider.setSource(null);
    }

    @Test
    public void mediaDescribesAnMp3InAJar() throws Exception {
        Media media = new Media(toneInJar());
        assertEquals(1, media.getMediaTracks().size());
        AudioTrack track = (AudioTrack) media.getMediaTracks().get(0);
        assertEquals(EncodingType.Encoding.MPEG2AUDIO, track.getEncodingType().getEncoding());
        assertEquals(1, track.getChannels());
        assertEquals(22050f, track.getSampleRate(), 0);
        assertEquals(ContainerType.Container.MP3, media.getContainerType().getContainer());
        // Title and artist must be read from the tags of tone.mp3.
        assertEquals("Test Tone", media.getMetadata("title", String.class));
        assertEquals("Tone Maker", media.getMetadata("artist", String.class));
    }

    /**
     * l1-fl4: half a second of Layer I, shorter than what the player reads ahead.
     */
    @Test
    public void aClipShorterThanThePrefeedPlaysWhole() throws Exception {
        // Deleting first means the length below counts only this clip's sound.
        AudioOut.file().delete();
        // The path is resolved from the working directory, so the test must run from the folder
        // beside ../shared.
        MP3Player player = new MP3Player(new File("../shared/media/l1-fl4.bit").getAbsoluteFile().toURI());
        BlockingQueue<MediaEvent> events = new LinkedBlockingQueue<MediaEvent>();
        // The queue is set before start() so END_OF_MEDIA cannot be posted before anyone listens.
        player.setEventQueue(events);
        player.start();
        Peers.awaitEndOfMedia(events);
        // its 49 mono frames of 384 samples, but the two that the decoder holds back
        assertEquals((49 - 2) * 384 * 2, AudioOut.file().length());
    }

    @Test
    public void seekingBackLandsOnTheFrameOfTheTime() throws Exception {
        MP3Parser parser = new MP3Parser(Peers.copy("tone.mp3", tmp.getRoot()));
        // seek returns the time it landed on. It moves forward to 1.5 and then back to 1.0, each
        // within 0.03 s.
        assertEquals(1.5, parser.seek(1.5), 0.03);
        assertEquals(1.0, parser.seek(1.0), 0.03);
    }

    @Test
    public void theMediaTimeRunsOnAfterEachSeek() throws Exception {
        MediaProvider provider = new MediaProvider(toneInJar());
        provider.play();
        // Seeks to 0.0, 0.1, … 0.9 while playing. After each seek, the time must grow within 60
        // ms, so a seek must never leave the clock stopped.
        for (int i = 0; i < 10; i++) {
            provider.setMediaTime(0.1 * i);
            double before = provider.getMediaTime();
            Thread.sleep(60);
            assertTrue("seek " + i, provider.getMediaTime() > before);
        }
        provider.setSource(null);
    }

    @Test
    public void unreachableSourcesAreUnavailable() throws Exception {
        // The server has only /tone.mp3, so /missing.mp3 gets HttpServer's 404 and the constructor
        // must throw MediaUnavailableException.
        HttpServer server = Peers.serve("/tone.mp3", tone());
        try {
            new MP3Player(Peers.uri(server, "/missing.mp3"));
            fail();
        } catch (MediaUnavailableException expected) {
        } finally {
            server.stop(0);
        }
        try {
            // A jar: URI that names an entry the jar does not hold must also be unavailable.
            new Media(URI.create(toneInJar().toString().replace("tone.mp3", "missing.mp3")));
            fail();
        } catch (MediaUnavailableException expected) {
        }
    }

    /**
     * A frame header with less than its frame after it: there is nothing to play.
     */
    @Test(timeout = 10000)
    public void aSourceWithoutAFrameIsRefused() throws Exception {
        // 200 bytes: four set header bytes followed by zeros. The 10 s timeout turns a parser that
        // loops on this input into a failure rather than a hang.
        File cut = tmp.newFile("cut.mp3");
        byte[] head = new byte[200];
        head[0] = (byte) 0xff;
        head[1] = (byte) 0xfb;
        head[2] = 0x50;
        head[3] = (byte) 0xc4;
        java.nio.file.Files.write(cut.toPath(), head);
        try {
            new MP3Player(cut.toURI());
            fail();
        } catch (MediaCorruptedException expected) {
        }
    }

    @Test
    public void playsOverHttp() throws Exception {
        HttpServer server = Peers.serve("/tone.mp3", tone());
        try {
            MP3Player player = new MP3Player(Peers.uri(server, "/tone.mp3"));
            BlockingQueue<MediaEvent> events = new LinkedBlockingQueue<MediaEvent>();
            player.setEventQueue(events);
            // The duration must be known over HTTP before start() is called.
            assertEquals(2.0, player.getDuration(), 0.2);
            player.start();
            Peers.awaitEndOfMedia(events);
            assertEquals(440, AudioOut.dominantFrequency(AudioOut.read(), 22050));
        } finally {
            server.stop(0);
        }
    }
}
