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
        Decoder checking = new Decoder(true, 0);
        checking.getNextFrameInfo(info, stream, 0, stream.length);
        assertEquals(1, info.getLayerId());
        assertEquals(384, info.getBitRate());
        assertEquals(32000, info.getSamplingRate());
        float[][] out = new float[2][384];
        int[] offsets = new int[2];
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
            decoder.decode(out, new int[2], new byte[64], 0, 64);
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_NO_HEADER, ex.getState());
        }
        try {
            decoder.decode(out, new int[2], stream, 0, 100);
            fail();
        } catch (MPADException ex) {
            assertEquals(Constants.MPAD_ERR_INCOMPLETE, ex.getState());
        }
    }
}
