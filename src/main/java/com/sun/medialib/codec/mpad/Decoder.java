package com.sun.medialib.codec.mpad;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.Obuffer;

/**
 * Decodes MPEG-1 and MPEG-2 audio one frame at a time into float samples, one plane per
 * channel. Layer I is decoded here; Layer II and III frames are handed to JLayer, whose decoder
 * keeps the Layer III bit reservoir from frame to frame.
 */
public class Decoder implements Constants {

    // JLayer scales its samples to this full scale
    private static final float JLAYER_SCALE = 32700.0f;

    /**
     * The inverse of checkCRC, in the form AudioData takes, where 1 skips the check.
     */
    private final int noCRC;
    private final int quality;
    private final AudioData au = new AudioData();
    private final MultiChannel mcData = new MultiChannel();
    private final FrameInfo currFrameInfo = new FrameInfo();
    /**
     * False until a decode call has found a header, and again after reset.
     */
    private boolean hasCurrFrame = false;
    private Layer1 layer1;
    private byte[] frame = new byte[0];

    private FrameFeed feed;
    private Bitstream bitstream;
    private javazoom.jl.decoder.Decoder layer23;
    private final SampleCapture capture = new SampleCapture();

    /**
     * @param checkCRC whether Layer I frames that carry a CRC are checked against it
     * @param quality 0 for full rate, 1 for half and 2 for quarter rate output of Layer I
     */
    public Decoder(boolean checkCRC, int quality) {
        noCRC = checkCRC ? 0 : 1;
        this.quality = quality;
        reset();
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Forgets the stream so far, as after a seek: synthesis state, bit reservoir, last frame.
     */
    public void reset() {
        au.l1part = 0;
        // A new Layer1 and feed drop the synthesis state and any bytes still waiting for JLayer.
        layer1 = new Layer1(au, mcData);
        feed = new FrameFeed();
        // Null makes the next Layer II or III frame build a new bit stream and JLayer decoder,
        // which empties the bit reservoir.
        bitstream = null;
        layer23 = null;
        hasCurrFrame = false;
    }

    /**
     * Finds the first frame header in buf[off, off + len) and describes its frame. The header is
     * kept for the layer decoders.
     */
    public void getNextFrameInfo(FrameInfo info, byte[] buf, int off, int len) throws MPADException {
        // Scans byte by byte; a header needs four bytes, so the last three positions are not
        // tried. The offset is relative to off, so a header at off + 3 is reported as 3.
        for (int i = off; i + 4 <= off + len; i++) {
            if (au.header.parse(buf, i)) {
                au.header.fill(info, i - off);
                return;
            }
        }
        throw new MPADException(MPAD_ERR_NO_HEADER);
    }

    /**
     * Describes the frame that the last decode call worked on.
     */
    public void getCurrFrameInfo(FrameInfo info) throws MPADException {
        if (!hasCurrFrame) {
            throw new MPADException(MPAD_ERR_NO_FRAME);
        }
        currFrameInfo.copyTo(info);
    }

    /**
     * Decodes the first frame in buf[off, off + len) into out[ch] from outOffset[ch] and returns
     * the bytes consumed, up to the end of that frame.
     */
    public int decode(float[][] out, int[] outOffset, byte[] buf, int off, int len) throws MPADException {
        getNextFrameInfo(currFrameInfo, buf, off, len);
        // Set before the length check, so getCurrFrameInfo also describes a frame that turned out
        // to be incomplete.
        hasCurrFrame = true;
        int headerOffset = currFrameInfo.getHeaderOffset();
        int frameLength = currFrameInfo.getFrameLength();
        // Nothing is decoded or consumed when the frame runs past len.
        if (headerOffset + frameLength > len) {
            throw new MPADException(MPAD_ERR_INCOMPLETE);
        }
        if (currFrameInfo.getLayerId() == 1) {
            decodeLayer1(out, outOffset, buf, off + headerOffset, frameLength);
        } else {
            decodeLayer23(out, outOffset, buf, off + headerOffset, frameLength);
        }
        // Bytes before the header count as consumed: a header at 3 and a 417-byte frame return
        // 420.
        return headerOffset + frameLength;
    }

    private void decodeLayer1(float[][] out, int[] outOffset, byte[] buf, int start, int frameLength)
            throws MPADException {
        // the bit reader reads up to four bytes ahead, so the frame is copied with room behind it
        if (frame.length < frameLength + 8) {
            frame = new byte[frameLength + 8];
        }
        System.arraycopy(buf, start, frame, 0, frameLength);
        // The reader starts after the 4-byte header that parse already read.
        au.in.bitsInit(frame, 4, frameLength - 4);
        // A protection bit of 0 means a 16-bit CRC follows the header.
        if (au.header.protectionBit == 0) {
            au.header.crcWord = au.in.getBits(16);
        }
        au.noCRC = noCRC;
        au.quality = quality;
        // The output planes are set per frame, so they may differ from call to call.
        au.out = out;
        au.outOffset = outOffset;
        try {
            layer1.decodeL1();
        } catch (ArrayIndexOutOfBoundsException ex) {
            // a forbidden value in a damaged frame
            throw new MPADException(MPAD_ERR_BAD_FRAME);
        }
    }

    private void decodeLayer23(float[][] out, int[] outOffset, byte[] buf, int start, int frameLength)
            throws MPADException {
        // Each frame is appended whole, and JLayer reads it from the feed as a stream.
        feed.add(buf, start, frameLength);
        // Resets the per-channel counts, so this frame's samples start at outOffset.
        capture.begin(out, outOffset);
        try {
            if (bitstream == null) {
                bitstream = new Bitstream(feed);
                layer23 = new javazoom.jl.decoder.Decoder();
                layer23.setOutputBuffer(capture);
            }
            javazoom.jl.decoder.Header frameHeader = bitstream.readFrame();
            // Null when the feed holds no further frame.
            if (frameHeader == null) {
                throw new MPADException(MPAD_ERR_INCOMPLETE);
            }
            layer23.decodeFrame(frameHeader, bitstream);
            // closeFrame finishes the frame, so the next readFrame starts at the next one.
            bitstream.closeFrame();
        } catch (JavaLayerException ex) {
            reset();
            throw new MPADException(MPAD_ERR_BAD_FRAME);
        } catch (ArrayIndexOutOfBoundsException ex) {
            reset();
            throw new MPADException(MPAD_ERR_BAD_FRAME);
        }
    }

    /**
     * The frames waiting for JLayer's bit stream, which reads them as an input stream.
     */
    private static class FrameFeed extends InputStream {

        private byte[] data = new byte[4096];
        private int pos = 0;
        private int count = 0;

        void add(byte[] buf, int off, int len) {
            // Unread bytes move to the front before appending. With 4096 bytes, pos 3000, count
            // 4000 and len 500, the 1000 + 500 bytes fit and count becomes 1500; with 3800 unread
            // and len 500 the array grows to max(8192, 4300) = 8192.
            if (count - pos + len > data.length) {
                byte[] grown = new byte[Math.max(2 * data.length, count - pos + len)];
                System.arraycopy(data, pos, grown, 0, count - pos);
                data = grown;
            } else {
                System.arraycopy(data, pos, data, 0, count - pos);
            }
            count -= pos;
            pos = 0;
            System.arraycopy(buf, off, data, count, len);
            count += len;
        }

        @Override
        public int read() {
            // -1 once the feed is empty, which an input stream reader takes as end of stream.
            return (pos < count) ? data[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (pos >= count) {
                return -1;
            }
            len = Math.min(len, count - pos);
            System.arraycopy(data, pos, b, off, len);
            pos += len;
            return len;
        }

        @Override
        public int available() {
            return count - pos;
        }
    }

    /**
     * Takes JLayer's samples, 32 a call for each channel, into the caller's planes at full
     * scale 1.0.
     */
    private static class SampleCapture extends Obuffer {

        private float[][] out;
        private int[] outOffset;
        /**
         * Samples written per channel for the current frame; each call appends after them.
         */
        private final int[] written = new int[MAXCHANNELS];

        void begin(float[][] out, int[] outOffset) {
            this.out = out;
            this.outOffset = outOffset;
            clear_buffer();
        }

        @Override
        public void appendSamples(int channel, float[] samples) {
            float[] plane = out[channel];
            int at = outOffset[channel] + written[channel];
            for (int i = 0; i < samples.length; i++) {
                // Dividing by JLAYER_SCALE maps JLayer's range to about ±1.0. Each plane needs
                // room for the frame's samples from outOffset.
                plane[at + i] = samples[i] / JLAYER_SCALE;
            }
            written[channel] += samples.length;
        }

        @Override
        public void append(int channel, short value) {
            out[channel][outOffset[channel] + written[channel]++] = value / JLAYER_SCALE;
        }

        /**
         * Nothing to flush: the samples already went into the caller's planes.
         */
        @Override
        public void write_buffer(int value) {
        }

        @Override
        public void close() {
        }

        @Override
        public void clear_buffer() {
            // begin calls this before each frame.
            java.util.Arrays.fill(written, 0);
        }

        @Override
        public void set_stop_flag() {
        }
    }
}
