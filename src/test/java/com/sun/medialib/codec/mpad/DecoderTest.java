package com.sun.medialib.codec.mpad;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class DecoderTest {

    @Test
    public void aDamagedLayerOneFrameFailsItsCrc() throws Exception {
        byte[] stream = Files.readAllBytes(new File("../shared/media/l1-fl1.bit").toPath());
        FrameInfo info = new FrameInfo();
        // The first argument turns CRC checking on; the unchecked decoder below passes false.
        Decoder checking = new Decoder(true, 0);
        checking.getNextFrameInfo(info, stream, 0, stream.length);
        assertEquals(1, info.getLayerId());
        assertEquals(384, info.getBitRate());
        assertEquals(32000, info.getSamplingRate());
        float[][] out = new float[2][384];
        int[] offsets = new int[2];
        // decode returns the number of bytes it consumed, which for an intact frame is the frame
        // length from the header.
        assertEquals(info.getFrameLength(), checking.decode(out, offsets, stream, 0, stream.length));

        // a bit of the allocation, which the CRC covers, is flipped in the second frame
        stream[info.getFrameLength() + 7] ^= 0x10;
        try {
            checking.decode(out, offsets, stream, info.getFrameLength(), stream.length - info.getFrameLength());
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_CRC, ex.getState());
        }
        // unchecked, the damage is found when the forbidden allocation is read
        try {
            new Decoder(false, 0).decode(out, offsets, stream, info.getFrameLength(),
                    stream.length - info.getFrameLength());
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_BAD_FRAME, ex.getState());
        }
    }

    @Test
    public void noHeaderAndAnIncompleteFrameAreRefused() throws Exception {
        byte[] stream = Files.readAllBytes(new File("../shared/media/l1-fl8.bit").toPath());
        Decoder decoder = new Decoder(true, 0);
        float[][] out = new float[2][384];
        try {
            // Sixty-four zero bytes contain no sync word, so no header can be found.
            decoder.decode(out, new int[2], new byte[64], 0, 64);
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_NO_HEADER, ex.getState());
        }
        try {
            // The first 100 bytes begin a frame but end before the length its header gives.
            decoder.decode(out, new int[2], stream, 0, 100);
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_INCOMPLETE, ex.getState());
        }
    }

    /**
     * A joint stereo Layer I frame, 384 kbit/s at 32 kHz, whose one signal is in subband 4, above
     * the bound of 4: both channels share its samples, channel 1 at half the scale of channel 0.
     */
    @Test
    public void sharedSubbandsKeepTheScaleOfEachChannel() throws Exception {
        byte[] frame = new byte[576];
        int[] at = {0};
        // put writes the low bits of value most significant first, starting at bit at[0], and
        // advances at[0]; the array holds the position because a lambda cannot assign a captured
        // local.
        java.util.function.BiConsumer<Integer, Integer> put = (value, bits) -> {
            for (int b = bits - 1; b >= 0; b--, at[0]++) {
                frame[at[0] / 8] |= ((value >> b) & 1) << (7 - at[0] % 8);
            }
        };
        put.accept(0xffffc840, 32);
        // Subbands 0 to 3 lie below the bound, so each carries two 4-bit allocations, one per
        // channel, all zero here.
        put.accept(0, 4 * 8);
        // Above the bound each subband has one shared allocation; subband 4 gets 3, which means
        // 4-bit samples, and subbands 5 to 31 get none.
        put.accept(3, 4);
        put.accept(0, 4 * 27);
        put.accept(0, 6);
        put.accept(3, 6);
        // Twelve shared 4-bit samples alternate between 15 and 1 to give the subband a signal.
        for (int gr = 0; gr < 12; gr++) {
            put.accept(gr % 2 == 0 ? 15 : 1, 4);
        }
        byte[] stream = new byte[3 * frame.length];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(frame, 0, stream, i * frame.length, frame.length);
        }
        Decoder decoder = new Decoder(true, 0);
        float[][] out = new float[2][384];
        int[] offsets = new int[2];
        // The same frame is decoded three times, and only the output of the last decode is
        // measured.
        for (int off = 0; off < stream.length; off += frame.length) {
            decoder.decode(out, offsets, stream, off, stream.length - off);
        }
        // The level of each channel is the sum of absolute values over the 384 samples, starting
        // at the offset that decode reported.
        double level0 = 0, level1 = 0;
        for (int i = 0; i < 384; i++) {
            level0 += Math.abs(out[0][offsets[0] + i]);
            level1 += Math.abs(out[1][offsets[1] + i]);
        }
        assertTrue(level0 > 0);
        // With both channels sharing the same samples, the ratio of levels should match the ratio
        // of scale factors, 0.5.
        assertEquals(0.5, level1 / level0, 0.01);
    }
}
