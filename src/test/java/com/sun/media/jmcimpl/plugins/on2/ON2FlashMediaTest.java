package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.track.MediaTrack;
import com.sun.media.jmc.track.VideoTrack;
import com.sun.media.jmc.type.ContainerType;

import java.awt.Dimension;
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
        assertTrue(tracks.get(1) instanceof VideoTrack);
        assertEquals(new Dimension(640, 480), media.getFrameSize());
        assertEquals(2.0, media.getDuration(), 0);
        assertEquals(10.0, media.getMetadata().get("Frame Rate (FPS)"));
        assertEquals(4, media.getMetadata().get("Video Codec Id"));
        assertEquals(ContainerType.Container.FLV, media.getContainerType().getContainer());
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
