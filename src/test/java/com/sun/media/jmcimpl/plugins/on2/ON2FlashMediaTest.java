/*
 * Checks that ON2FlashMedia and FlvParser read tracks, frame size, duration and metadata from a
 * VP6/MP3 FLV. They also check that a rewritten onMetaData tag drives the audio track's values,
 * that unreachable sources raise MediaUnavailableException and damaged headers
 * MediaCorruptedException, and that the audio-only mode yields no video data. One test builds a
 * new FLV in memory by splicing a hand-written AMF0 script tag in place of the file's first tag.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedAudioData;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedVideoData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaData;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ON2FlashMediaTest {

    /**
     * A fresh temporary folder is made for each test and removed after it, so the copies written
     * here never outlive their test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is relative to the working directory, so the tests must run from a directory beside
     * the shared media folder.
     */
    private static final File FLV = new File("../shared/media/vp6_mp3.flv");

    @Test
    public void describesTheFlv() {
        ON2FlashMedia media = new ON2FlashMedia(FLV.getAbsoluteFile().toURI());
        List<MediaTrack> tracks = media.getMediaTracks();
        // Tracks come back audio first, then video, so the casts below depend on that order.
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0) instanceof AudioTrack);
        VideoTrack video = (VideoTrack) tracks.get(1);
        assertEquals(new Dimension(640, 480), video.getFrameSize());
        assertEquals(10f, video.getFrameRate(), 0);
        assertEquals(new Dimension(640, 480), media.getFrameSize());
        assertEquals(2.0, media.getDuration(), 0);
        assertEquals(10.0, media.getMetadata().get("Frame Rate (FPS)"));
        // In the FLV codec id numbering, 4 is VP6.
        assertEquals(4, media.getMetadata().get("Video Codec Id"));
        assertEquals(ContainerType.Container.FLV, media.getContainerType().getContainer());
    }

    /**
     * vp6_mp3.flv with its onMetaData tag replaced by one that names a 1.55 s stereo 22.05 kHz file,
     * with an object and a date among its values.
     */
    @Test
    public void tracksTakeTheValuesOfOnMetaData() throws Exception {
        byte[] flv = Files.readAllBytes(FLV.toPath());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream amf = new DataOutputStream(body);
        // AMF0 marker 2 is a string; writeUTF gives the two-byte length prefix that AMF0 strings
        // use for these ASCII names.
        amf.writeByte(2);
        amf.writeUTF("onMetaData");
        // Marker 8 is an ECMA array, which starts with a 32-bit count before its name and value
        // pairs.
        amf.writeByte(8);
        amf.writeInt(3);
        amf.writeUTF("duration");
        // Marker 0 is an AMF0 number, a big-endian double.
        amf.writeByte(0);
        amf.writeDouble(1.55);
        // an object and a date before the values that the tracks take
        amf.writeUTF("keyframes");
        // Marker 3 is an object whose pairs run until the end marker 0, 0, 9 written below.
        amf.writeByte(3);
        amf.writeUTF("times");
        // Marker 10 is a strict array with a count of 1, holding one number.
        amf.writeByte(10);
        amf.writeInt(1);
        amf.writeByte(0);
        amf.writeDouble(0);
        amf.write(new byte[] {0, 0, 9});
        amf.writeUTF("metadatadate");
        // Marker 11 is a date: a double followed by a 16-bit time zone field.
        amf.writeByte(11);
        amf.writeDouble(1.2e12);
        amf.writeShort(0);
        amf.writeUTF("audiosamplerate");
        amf.writeByte(0);
        amf.writeDouble(22050);
        amf.writeUTF("stereo");
        // Marker 1 is a boolean, and the byte 1 after it means true.
        amf.writeByte(1);
        amf.writeByte(1);
        amf.write(new byte[] {0, 0, 9});
        // the header and the first size field, then the script tag that takes the old one's place
        int oldSize = ((flv[14] & 0xff) << 16) | ((flv[15] & 0xff) << 8) | (flv[16] & 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream tags = new DataOutputStream(out);
        tags.write(flv, 0, 13);
        // The top byte 0x12 is the script data tag type and the low 24 bits hold the body size; a
        // 300-byte body gives 0x1200012C.
        tags.writeInt(0x12000000 | body.size());
        // The seven zero bytes are the timestamp, its extended byte and the stream id.
        tags.write(new byte[7]);
        body.writeTo(tags);
        // The previous-tag-size field counts the 11-byte tag header plus the body.
        tags.writeInt(11 + body.size());
        // The copy resumes after the 13 header bytes, the old tag's 11-byte header, its body and
        // its 4-byte size field.
        tags.write(flv, 13 + 11 + oldSize + 4, flv.length - (13 + 11 + oldSize + 4));
        File copy = tmp.newFile("stereo.flv");
        Files.write(copy.toPath(), out.toByteArray());

        ON2FlashMedia media = new ON2FlashMedia(copy.toURI());
        AudioTrack audio = (AudioTrack) media.getMediaTracks().get(0);
        assertEquals(2, audio.getChannels());
        assertEquals(22050f, audio.getSampleRate(), 0);
        assertEquals(1.55, media.getDuration(), 0);
    }

    @Test
    public void unreadableSourcesAreUnavailableAndAShortHeaderCorrupted() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        URI refused = URI.create("http://127.0.0.1:1/a.flv");
        try {
            new ON2FlashMedia(refused);
            fail();
        } catch (MediaUnavailableException expected) {
        }
        try {
            // The network provider path must fail the same way as opening through a URI.
            new FlvParser(new MediaNetworkProvider(refused.toURL(), "GET"));
            fail();
        } catch (MediaUnavailableException expected) {
        }
        try {
            new FlvParser(new File(tmp.getRoot(), "missing.flv"));
            fail();
        } catch (MediaUnavailableException expected) {
        }
        File cut = tmp.newFile("cut.flv");
        // Five bytes hold the signature and version but not the whole 9-byte FLV header.
        Files.write(cut.toPath(), new byte[] {'F', 'L', 'V', 1, 5});
        try {
            new FlvParser(cut);
            fail();
        } catch (MediaCorruptedException expected) {
        }
    }

    @Test
    public void audioOnlyPassesTheAudioOn() throws Exception {
        FlvParser parser = new FlvParser(FLV);
        // In AUDIO_ONLY mode, getData must skip video tags rather than return them.
        parser.setMode(FlvParser.ParserMode.AUDIO_ONLY);
        int audio = 0;
        try {
            // The loop ends only when getData throws EOFException at the end of the file.
            while (true) {
                MediaData data = parser.getData();
                assertFalse(data instanceof CompressedVideoData);
                audio += (data instanceof CompressedAudioData) ? 1 : 0;
            }
        } catch (EOFException end) {
        }
        assertEquals(77, audio);
    }

    @Test(expected = MediaCorruptedException.class)
    public void badHeaderFlagsAreCorrupted() throws Exception {
        byte[] flv = Files.readAllBytes(FLV.toPath());
        // Byte 4 is the FLV header's type flags byte; 0xff sets its reserved bits as well as the
        // audio and video flags.
        flv[4] = (byte) 0xff;
        File bad = tmp.newFile("bad.flv");
        Files.write(bad.toPath(), flv);
        new ON2FlashMedia(bad.toURI());
    }
}
