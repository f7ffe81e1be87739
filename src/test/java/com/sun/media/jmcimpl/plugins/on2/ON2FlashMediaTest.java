package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ON2FlashMediaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final File FLV = new File("../shared/media/vp6_mp3.flv");

    @Test
    public void describesTheFlv() {
        ON2FlashMedia media = new ON2FlashMedia(FLV.getAbsoluteFile().toURI());
        List<MediaTrack> tracks = media.getMediaTracks();
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0) instanceof AudioTrack);
        VideoTrack video = (VideoTrack) tracks.get(1);
        assertEquals(new Dimension(640, 480), video.getFrameSize());
        assertEquals(10f, video.getFrameRate(), 0);
        assertEquals(new Dimension(640, 480), media.getFrameSize());
        assertEquals(2.0, media.getDuration(), 0);
        assertEquals(10.0, media.getMetadata().get("Frame Rate (FPS)"));
        assertEquals(4, media.getMetadata().get("Video Codec Id"));
        assertEquals(ContainerType.Container.FLV, media.getContainerType().getContainer());
    }

    /**
     * vp6_mp3.flv with its onMetaData tag replaced by one that names a 1.55 s stereo 22.05 kHz file.
     */
    @Test
    public void tracksTakeTheValuesOfOnMetaData() throws Exception {
        byte[] flv = Files.readAllBytes(FLV.toPath());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream amf = new DataOutputStream(body);
        amf.writeByte(2);
        amf.writeUTF("onMetaData");
        amf.writeByte(8);
        amf.writeInt(3);
        amf.writeUTF("duration");
        amf.writeByte(0);
        amf.writeDouble(1.55);
        amf.writeUTF("audiosamplerate");
        amf.writeByte(0);
        amf.writeDouble(22050);
        amf.writeUTF("stereo");
        amf.writeByte(1);
        amf.writeByte(1);
        amf.write(new byte[] {0, 0, 9});
        // the header and the first size field, then the script tag that takes the old one's place
        int oldSize = ((flv[14] & 0xff) << 16) | ((flv[15] & 0xff) << 8) | (flv[16] & 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream tags = new DataOutputStream(out);
        tags.write(flv, 0, 13);
        tags.writeInt(0x12000000 | body.size());
        tags.write(new byte[7]);
        body.writeTo(tags);
        tags.writeInt(11 + body.size());
        tags.write(flv, 13 + 11 + oldSize + 4, flv.length - (13 + 11 + oldSize + 4));
        File copy = tmp.newFile("stereo.flv");
        Files.write(copy.toPath(), out.toByteArray());

        ON2FlashMedia media = new ON2FlashMedia(copy.toURI());
        AudioTrack audio = (AudioTrack) media.getMediaTracks().get(0);
        assertEquals(2, audio.getChannels());
        assertEquals(22050f, audio.getSampleRate(), 0);
        assertEquals(1.55, media.getDuration(), 0);
    }

    @Test(expected = MediaCorruptedException.class)
    public void badHeaderFlagsAreCorrupted() throws Exception {
        byte[] flv = Files.readAllBytes(FLV.toPath());
        flv[4] = (byte) 0xff;
        File bad = tmp.newFile("bad.flv");
        Files.write(bad.toPath(), flv);
        new ON2FlashMedia(bad.toURI());
    }
}
