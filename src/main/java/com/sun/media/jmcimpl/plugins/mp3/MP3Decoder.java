/*
 * Turns MPEG audio packets into 16-bit signed big-endian PCM frames and hands each batch to the
 * listeners of the AudioDecoder base class. Each packet goes from onDataAvailable to pushMP3Data,
 * which appends it to a compacting byte buffer. The first packet after construction, reset() or a
 * decode failure also parses a frame header to fix the output format and frame sizes. decode then
 * drains whole frames from that buffer through the medialib decoder and OutputConverter into a PCM
 * array that comes from a small buffer pool. Every buffer passed to listeners is offered back to
 * the pool for reuse.
 */
package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnsupportedException;
import com.sun.media.jmcimpl.plugins.javapeer.AudioDecoder;
import com.sun.media.jmcimpl.plugins.javapeer.AudioFrameData;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedAudioData;
import com.sun.medialib.codec.mpad.Constants;
import com.sun.medialib.codec.mpad.Decoder;
import com.sun.medialib.codec.mpad.FrameInfo;
import com.sun.medialib.codec.mpad.MPADException;
import com.sun.medialib.codec.mpad.OutputConverter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import javax.sound.sampled.AudioFormat;

public class MP3Decoder extends AudioDecoder implements Constants {
    private static final boolean DEBUG = false;
    private static final int QUALITY = 0;
    private static final int BUFSIZE = 32 * 1024;
    private static final int BITS_PER_SAMPLE = 16;
    private static final boolean IS_SIGNED = true;
    private static final boolean IS_BIG_ENDIAN = true;
    private static final int MIN_BUFFERED_FRAMES = 2;
    private static final double QUEUE_TIME_THRESHOLD = 1.0;
    private boolean isFrameAvailable = false;
    private FrameInfo frameInfo;
    private Decoder decoder;
    private int quality;
    private boolean isInitialized = false;
    /**
     * Holds compressed bytes; unread data runs from mp3ReadIndex, mp3Remaining bytes long, so
     * mp3WriteIndex always equals mp3ReadIndex + mp3Remaining.
     */
    private byte[] mp3Buf;
    /**
     * Sample output arrays filled by decoder.decode; only the first two are read when converting,
     * one for mono.
     */
    private float[][] fsamp;
    private int[] fsampOffset;
    private double initialTime = 0;
    /**
     * PCM bytes handed out since the last initialization, used to timestamp the next batch
     * relative to initialTime.
     */
    private int numBytesDecoded = 0;
	private int mp3ReadIndex = 0;
    private int mp3WriteIndex = 0;
    private int mp3Remaining = 0;
    private AudioFormat format;
    /**
     * Size of one decoded frame in bytes, for example 16 bits x 2 channels x 1152 samples / 8 =
     * 4608.
     */
    private int bytesPerDecodedFrame;
    private int bytesPerCompressedFrame;
    private int frame = 0;

    private Queue<byte[]> bufferPool = new LinkedList<byte[]>();
    /**
     * Number of decoded-frame buffers that cover one second of PCM, computed in pushMP3Data.
     */
    private int minBufferPoolSize = 0;

    public MP3Decoder() {
        frameInfo = new FrameInfo();
        decoder = new Decoder(true, QUALITY);
        quality = decoder.getQuality();
    }

    /**
     * While not initialized, this call restarts state from the packet, which must begin with a
     * frame header; otherwise it appends the packet after the unread bytes.
     */
    private void pushMP3Data(CompressedAudioData mp3Packet)
            throws IOException {
        byte[] mp3Data = mp3Packet.getData();

        if (!isInitialized) {
            decoder.reset();

            // ASSUMPTION: assume packets begin with MP3 frame header.

            initialTime = mp3Packet.getTime();
            numBytesDecoded = 0;
            mp3Remaining = 0;
            mp3WriteIndex = 0;
            mp3ReadIndex = 0;

            if (mp3Buf == null) {
                mp3Buf = new byte[BUFSIZE];
                fsamp = new float[12][];
                for (int i = 0; i < 12; ++i) {
                    fsamp[i] = new float[1152];
                }

                fsampOffset = new int[12];
            }

            if (mp3Data.length > mp3Buf.length) {
                mp3Buf = new byte[mp3Data.length];
            }

            // Read and write indices were just zeroed, so the packet lands at the start of the
            // buffer.
            System.arraycopy(mp3Data, 0, mp3Buf, mp3WriteIndex, mp3Data.length);
            mp3WriteIndex = mp3Data.length;
            mp3Remaining = mp3Data.length;

            try {
                // Parses only the first header, to learn sampling rate, channels, layer and bit
                // rate; an unparseable stream is reported as unsupported.
                decoder.getNextFrameInfo(frameInfo, mp3Buf, mp3ReadIndex,
                        mp3Remaining);
            } catch (MPADException ex) {
                throw new MediaUnsupportedException(ex);
            }

            format = new AudioFormat(
                    frameInfo.getSamplingRate() >> quality,
                    BITS_PER_SAMPLE,
                    frameInfo.getNumberOfChannels(),
                    IS_SIGNED,
                    IS_BIG_ENDIAN);

            // The + 7 rounds up to whole bytes.
            bytesPerDecodedFrame = (format.getSampleSizeInBits() *
                    format.getChannels() * frameInfo.getNumberOfSamples() + 7)
                    / 8;

            int mpegLayer = frameInfo.getLayerId();
            boolean isPadded = true;
            switch (mpegLayer) {
                case 0:
                    bytesPerCompressedFrame = bytesPerDecodedFrame;
                    break;
                case 1:
                    bytesPerCompressedFrame =
                            (12 * frameInfo.getBitRate() * 1000 /
                                    (frameInfo.getSamplingRate() >> quality) + (isPadded ?
                                            1 : 0)) * 4;
                    break;
                case 2:
                case 3:
                    // For example 128 kbps at 44100 Hz gives 144 * 128000 / 44100 = 417 by integer
                    // division, plus 1 for the padding byte, so 418.
                    bytesPerCompressedFrame = (144 * frameInfo.getBitRate() * 1000 /
                            (frameInfo.getSamplingRate() >> quality) + (isPadded ? 1 : 0));
                    break;
                default:
                    throw new MediaUnsupportedException("Unknown MPEG layer "
                            + mpegLayer);
            }
            // For example 44100 frames/s x 4 bytes / 4608 = 38.28, rounded up to 39 buffers.
            minBufferPoolSize = (int) Math.ceil((1.0 * format.getFrameRate() *
                    format.getFrameSize() / bytesPerDecodedFrame));
            bufferPool.clear();
            for (int i = 0; i < minBufferPoolSize; ++i) {
                bufferPool.offer(new byte[bytesPerDecodedFrame]);
            }

            isInitialized = true;
        } else {
            // Reaching the end of the buffer triggers compaction: unread bytes move to index 0,
            // into a larger array only when unread plus new data exceed the capacity. For example
            // read index 30000, 2000 unread and 1000 new bytes in 32768: 32000 + 1000 >= 32768, so
            // the 2000 bytes move to 0 and the packet lands at 2000.
            if (mp3WriteIndex + mp3Data.length >= mp3Buf.length) {
                byte[] dest = mp3Buf;
                if (mp3Remaining + mp3Data.length > mp3Buf.length) {
                    dest = new byte[mp3Remaining + mp3Data.length];
                }
                if (mp3Remaining > 0) {
                    System.arraycopy(mp3Buf, mp3ReadIndex, dest, 0,
                            mp3Remaining);
                }
                mp3Buf = dest;

                mp3ReadIndex = 0;
                mp3WriteIndex = mp3Remaining;
                System.arraycopy(mp3Data, 0, mp3Buf, mp3WriteIndex,
                        mp3Data.length);
                mp3WriteIndex += mp3Data.length;
                mp3Remaining += mp3Data.length;
            } else {
                System.arraycopy(mp3Data, 0, mp3Buf, mp3WriteIndex,
                        mp3Data.length);
                mp3WriteIndex += mp3Data.length;
                mp3Remaining += mp3Data.length;
            }
        }
    }

    /**
     * Fills pcmData from its start with whole decoded frames and returns the number of bytes
     * written, which is always a multiple of bytesPerDecodedFrame.
     */
    private int decode(byte[] pcmData) throws IOException {
        int numDecodedBytes = 0;

        if (pcmData == null) {
            throw new IllegalArgumentException("mp3Data == null!");
        }

        if (!isInitialized) {
            throw new IllegalStateException(getClass().getName()
                    + " is not initialized!");
        }

        // Nothing is decoded until at least two compressed frames are buffered, so a frame is
        // never cut at the end of the data.
        if (mp3Remaining < 2 * bytesPerCompressedFrame) {
            return 0;
        }
        // TODO - alignCapacity()
        int maxBytes = pcmData.length - pcmData.length % format.getFrameSize();

        int bytesConsumed = 0;
        // Stops when fewer than 13 compressed bytes remain or when pcmData has no room for another
        // whole decoded frame.
        while (    mp3Remaining >= 13
                && numDecodedBytes + bytesPerDecodedFrame <= pcmData.length) {
            try {
                bytesConsumed = decoder.decode(
                        fsamp,
                        fsampOffset,
                        mp3Buf,
                        mp3ReadIndex,
                        mp3Remaining);
                mp3ReadIndex += bytesConsumed;
                mp3Remaining -= bytesConsumed;
                ++frame;
            } catch (MPADException bitException) {
                try {
                    // Fetches the header of the failed frame, whose offset and length give the
                    // number of bytes to skip.
                    decoder.getCurrFrameInfo(frameInfo);
                } catch (MPADException noFrameException) {
                    throw new MediaException("No decoded frame available",
                            noFrameException);
                }

                int status = bitException.getState();
                // For state -9 the frame is skipped only when its header offset plus length is
                // positive and within the buffered bytes.
                if (status == -9) {
                    /* occasionally bad frame. just skip */
                    int skip = frameInfo.getHeaderOffset() + frameInfo.getFrameLength();
                    if (skip > 0 && skip <= mp3Remaining) {
                        mp3Remaining -= skip;
                        mp3ReadIndex += skip;
                        continue;
                    }
                }
                // Any other failure clears initialization, so the next packet is treated as a
                // fresh stream start with its own time and header.
                isInitialized = false;
                return numDecodedBytes;
            }

            // Mono output converts one sample array; otherwise the first two channel arrays go to
            // the converter, written at the current byte offset.
            if (frameInfo.getNumberOfChannels() == 1) {
                OutputConverter.convert(
                        pcmData,
                        numDecodedBytes,
                        fsamp[0],
                        fsampOffset[0],
                        frameInfo.getNumberOfSamples());
            } else {
                OutputConverter.convert(
                        pcmData,
                        numDecodedBytes,
                        fsamp[0],
                        fsampOffset[0],
                        fsamp[1],
                        fsampOffset[1],
                        frameInfo.getNumberOfSamples());
            }
            numDecodedBytes += bytesPerDecodedFrame;
        }

        return numDecodedBytes;
    }

    /**
     * Pushes the packet, decodes into a buffer sized from the backlog and, when bytes were
     * produced, sends one AudioFrameData stamped with the time of its first sample.
     */
    @Override
    public void onDataAvailable(CompressedAudioData mp3Packet) {
        AudioFrameData pcmFrame = null;
        try {
            pushMP3Data(mp3Packet);
        
            int numRead = 0;
            // Room for each whole frame held beyond the ones kept back, at least one.
            int bytesPerFrame = getBytesPerFrame() * Math.max(1,
                    mp3Remaining / bytesPerCompressedFrame - MIN_BUFFERED_FRAMES + 1);
            // For example, after 176400 bytes at 44100 frames/s and 4 bytes per frame, the stamp
            // is initialTime + 1.0 s.
            double audioFrameTime = initialTime + 
                    (numBytesDecoded / format.getFrameRate()) / 
                    format.getFrameSize();
            byte[] pcmData;

            // A pooled buffer is used only once the pool holds at least one second's worth and its
            // length matches the size needed now; otherwise a new array is allocated.
            if (bufferPool.size() < minBufferPoolSize) {
                pcmData = new byte[bytesPerFrame];
            } else {
                byte[] buf = bufferPool.poll();
                if (buf == null || buf.length != bytesPerFrame) {
                    pcmData = new byte[bytesPerFrame];
                } else {
                    pcmData = buf;
                }
            }

            numRead = decode(pcmData);
            if (numRead > 0) {
                pcmFrame = new AudioFrameData(getAudioFormat(), pcmData,
                        audioFrameTime);
                numBytesDecoded += numRead;
                isFrameAvailable = true;
            } else {
                isFrameAvailable = false;
            }
        } catch (IOException e) {
            // TODO - flush
        }

        // The data array goes back to the pool after the listeners return.
        if (frameAvailable()) {
            updateListeners(pcmFrame);
            bufferPool.offer(pcmFrame.getData());
        }
    }

    private boolean frameAvailable() {
        return isFrameAvailable;
    }

    public AudioFormat getAudioFormat() {
        if (!isInitialized) {
            throw new IllegalStateException(getClass().getName()
                    + " is not initialized!");
        }
        return format;
    }

    public int getBytesPerFrame() {
        if (!isInitialized) {
            throw new IllegalStateException(getClass().getName()
                    + " is not initialized!");
        }
        return bytesPerDecodedFrame;
    }

    /**
     * Marks the decoder uninitialized, so the next packet re-reads a header and restarts the
     * stream timing.
     */
    @Override
    public void reset() {
        isInitialized = false;
        bufferPool.clear();
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }
}
