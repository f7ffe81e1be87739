package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmcimpl.plugins.javapeer.AudioFrameData;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedAudioData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * MPEG audio through the parser and decoder of the Java player.
 */
public class MpegAudioDecodingTest {

    /**
     * The parser signals the end by throwing EOFException, which ends the loop. Items that are not
     * CompressedAudioData are ignored.
     */
    private static byte[] decode(File file) throws Exception {
        MP3Parser parser = new MP3Parser(file);
        MP3Decoder decoder = new MP3Decoder();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        decoder.addMediaDataListener(frame -> pcm.write(frame.getData(), 0, frame.getData().length),
                AudioFrameData.class);
        try {
            while (true) {
                MediaData data = parser.getData();
                if (data instanceof CompressedAudioData) {
                    decoder.onDataAvailable((CompressedAudioData) data);
                }
            }
        } catch (EOFException end) {
        }
        return pcm.toByteArray();
    }

    /**
     * The decoder gives big-endian samples, the reference is little-endian; the decoder holds
     * back its last two frames.
     */
    private static void assertMatchesReference(String name, int samplesHeldBack) throws Exception {
        byte[] got = decode(new File("../shared/media/" + name + ".bit"));
        byte[] ref = Files.readAllBytes(new File("../shared/media/" + name + ".pcm").toPath());
        File bitstream = new File("../shared/media/" + name + ".bit");
        assertTrue(got.length > 0);
        // Only the overlapping length is compared, and an odd trailing byte is skipped.
        for (int i = 0; i + 1 < Math.min(got.length, ref.length); i += 2) {
            // Bytes 0xff, 0x38 give 0xff38, which the short cast makes -200. The reference's 0x38,
            // 0xff reads as the same -200.
            int sample = (short) ((got[i] << 8) | (got[i + 1] & 0xff));
            int expected = (short) ((ref[i + 1] << 8) | (ref[i] & 0xff));
            // A difference of one per sample is allowed.
            assertEquals(name + " sample " + i / 2, expected, sample, 1);
        }
        // 871 passes 1536, so got may fall 3072 bytes short of the smaller of the reference length
        // and the bitstream file's length.
        assertTrue(got.length >= Math.min(ref.length, bitstream.length()) - samplesHeldBack * 2);
    }

    @Test
    public void layerOneMatchesTheReference() throws Exception {
        assertMatchesReference("l1-fl8", 2 * 384 * 2);
        // this one carries CRCs, which are checked
        assertMatchesReference("l1-fl1", 2 * 384 * 2);
    }

    /**
     * Packets of two frames each decode to the same samples as packets of one, and no array is
     * handed out again while the frames of the last second may still be queued.
     */
    @Test
    public void packetsOfTwoFramesDecodeWholeIntoArraysOfTheirOwn() throws Exception {
        // A temporary file deleted when the JVM exits, since this class has no TemporaryFolder.
        File tone = File.createTempFile("tone", ".mp3");
        tone.deleteOnExit();
        Files.write(tone.toPath(), MP3PlayerTest.tone());
        // Decoding one packet at a time gives the reference output.
        byte[] single = decode(tone);

        MP3Parser parser = new MP3Parser(tone);
        MP3Decoder decoder = new MP3Decoder();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final LinkedList<byte[]> queued = new LinkedList<byte[]>();
        // Keeps the last 30 arrays handed out. Each new frame's array must be a different object
        // from all of them, or earlier samples could be overwritten while still queued.
        decoder.addMediaDataListener(frame -> {
            for (byte[] held : queued) {
                assertNotSame(held, frame.getData());
            }
            queued.add(frame.getData());
            if (queued.size() > 30) {
                queued.remove();
            }
            pcm.write(frame.getData(), 0, frame.getData().length);
        }, AudioFrameData.class);
        // All packets are gathered first, skipping nulls, so they can be paired below.
        LinkedList<CompressedAudioData> packets = new LinkedList<CompressedAudioData>();
        try {
            while (true) {
                CompressedAudioData packet = parser.getData();
                if (packet != null) {
                    packets.add(packet);
                }
            }
        } catch (EOFException end) {
        }
        // Joins packets two by two, with the first one's time. An odd last packet is left out, for
        // example 5 packets give two joined packets.
        while (packets.size() >= 2) {
            CompressedAudioData first = packets.remove();
            byte[] second = packets.remove().getData();
            byte[] both = Arrays.copyOf(first.getData(), first.getData().length + second.length);
            System.arraycopy(second, 0, both, first.getData().length, second.length);
            decoder.onDataAvailable(new CompressedAudioData(first.getTime(), 0, both));
        }
        byte[] paired = pcm.toByteArray();
        // both keep back the last frames, three at the most
        assertTrue(paired.length + 3 * decoder.getBytesPerFrame() >= single.length);
        // The single-packet output cut to the paired length must match the paired output byte for
        // byte.
        assertArrayEquals(Arrays.copyOf(single, paired.length), paired);
    }
}
