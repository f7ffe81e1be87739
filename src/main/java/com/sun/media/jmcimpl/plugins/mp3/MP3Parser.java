/*
 * Reads an MPEG audio stream frame by frame for the MediaParser base class, from a file or a
 * network content stream. The constructor reads ID3v2 metadata and moves the stream to the first
 * frame sync. Each getData call then parses one frame header and returns that frame's bytes with a
 * timestamp. The first such call also builds the audio track, estimates duration and reads ID3v1
 * metadata. Every seekTableStep-th frame records its byte position in seekTable, which seek uses
 * to jump backward before stepping forward frame by frame.
 */
package com.sun.media.jmcimpl.plugins.mp3;

import com.sun.media.jmc.MediaException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmc.MediaUnsupportedException;
import com.sun.media.jmc.track.AudioTrack;
import com.sun.media.jmc.type.EncodingType;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedAudioData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaParser;
import com.sun.media.jmcimpl.plugins.javapeer.Metadata;
import com.sun.medialib.codec.mpad.Decoder;
import com.sun.medialib.codec.mpad.FrameInfo;
import com.sun.medialib.codec.mpad.MPADException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

// TODO - reverse playback
public class MP3Parser extends MediaParser {

    private static final boolean TRACE = false;
    private static final int QUALITY = 0;
    private static final int BUF_SIZE = 32 * 1024;
    /**
     * Spacing, in seconds of audio, between the frames recorded in seekTable.
     */
    private static final double SEEK_TABLE_PERIOD = 5; // seconds
    private FrameInfo frameInfo = new FrameInfo();
    private Decoder decoder = new Decoder(true, QUALITY);
    private ImageInputStream stream;
    private long firstFramePosition;
    private byte[] buffer = new byte[BUF_SIZE];
    private boolean isInitialized = false;
    private double frameDuration;
    /**
     * Stays -1 when the stream length is unknown, and then no duration is computed.
     */
    private long streamLength = -1;
    private int initialBitRate;
    private boolean isVariableBitRate = false;
    private double duration = Double.NEGATIVE_INFINITY;
    private AudioTrack audioTrack;
    private Map<String, Object> metadata;
	/**
	 * Index of the next frame getData will return; its timestamp is frameNumber * frameDuration.
	 */
	private long frameNumber = 0;
    /**
     * Frames between seek-table entries, for example (int) (5 / 0.02612) = 191 for 1152 samples at
     * 44100 Hz.
     */
    private int seekTableStep;
    /**
     * Maps frame index to the byte position of its header; the TreeMap keeps the keys in ascending
     * order for seek.
     */
    private Map<Long, Long> seekTable = new TreeMap<Long, Long>();

    /**
     * Opening failures of any kind become MediaUnavailableException.
     */
    static ImageInputStream getImageInputStream(File file) {
        ImageInputStream s = null;
        try {
            s = new FileImageInputStream(file);
        } catch (Exception ex) {
            throw new MediaUnavailableException(ex);
        }

        return s;
    }

    static ImageInputStream getImageInputStream(MediaNetworkProvider mediaNetworkProvider) {
        ImageInputStream s = null;
        try {
            s = mediaNetworkProvider.getContentStream();
        } catch (Exception ex) {
            throw new MediaUnavailableException(ex);
        }

        return s;
    }

    /**
     * After this constructor the stream is positioned on the first frame sync, so the first
     * getData starts at audio rather than at tag bytes.
     */
    MP3Parser(ImageInputStream stream) {
        if (stream == null) {
            throw new MediaException("stream == null!");
        }
        this.stream = stream;

        metadata = new HashMap<String, Object>();
        ID3.getID3v2Metadata(stream, metadata);

        try {
            firstFramePosition = frameSync();
        } catch (IOException ex) {
            throw new MediaException("Could not find first MP3 frame sync marker!", ex);
        }
        if (firstFramePosition == -1) {
            throw new MediaException("Could not find first MP3 frame sync marker!");
        }
    }

    MP3Parser(File file) {
        this(getImageInputStream(file));
    }

    MP3Parser(MediaNetworkProvider mediaNetworkProvider) {
        this(getImageInputStream(mediaNetworkProvider));
    }

    /**
     * Scans forward in 1024-byte reads for a 0xFF byte followed by a byte with its top three bits
     * set, and leaves the stream on the match. At end of data it seeks back to the start and
     * returns -1.
     */
    private long frameSync() throws IOException {
        long startPos = stream.getStreamPosition();
        int off = 0;
        int len = 1024;
        byte[] buf = new byte[len];

        while (true) {
            long pos = stream.getStreamPosition();
            int numBytes = stream.read(buf, off, len);
            if (numBytes <= 0) {
                stream.seek(startPos);
                return -1;
            }

            // buf[0] holds the last byte of the previous read when off == 1
            for (int i = 0, maxIndex = (off + numBytes - 1); i < maxIndex; ++i) {
                if ((( buf[i] & 0xFF) == 0xFF) &&
                    ((buf[i + 1] & 0xE0) == 0xE0)) {
                    // When off is 1, buf[0] sits one byte before pos, so index i is at stream
                    // position pos - 1 + i.
                    stream.seek(pos - off + i);
                    return (pos - off + i);
                }
            }

            // keep the last byte in case a sync marker spans two reads
            buf[0] = buf[off + numBytes - 1];
            off = 1;
            len = buf.length - 1;
        }
    }

    @Override
    public boolean hasAudioTrack() {
        return true;
    }

    @Override
    public boolean hasVideoTrack() {
        return false;
    }

    /**
     * Returns one compressed frame or null when no valid header is found in the next 32 KB. The
     * stream ends just past the returned frame, whatever other seeks happened in between.
     */
    @Override
    public CompressedAudioData getData() throws IOException {
        long startPos = stream.getStreamPosition();

        int numRead = stream.read(buffer);
        if (numRead < 0) {
            throw new EOFException();
        }

        // we only care about frame headers
        try {
            // The decoder is reset on each call, so each header is parsed from the bytes just read
            // alone.
            decoder.reset();
            decoder.getNextFrameInfo(frameInfo, buffer, 0, numRead);
        } catch (MPADException ex) {
            return null;
        }

        int headerOffset = frameInfo.getHeaderOffset();
        int frameLength = frameInfo.getFrameLength();
        // The header's second byte must lie inside the read bytes, since the MPEG-2.5 check reads
        // it.
        if (headerOffset < 0 || headerOffset + 1 >= numRead || frameLength <= 0) {
            return null;
        }

        if (!isInitialized) {

            // 2.5 always zero
            if (    ((buffer[frameInfo.getHeaderOffset() + 1] & 0x10) >> 4) == 0) {
                throw new MediaUnsupportedException(
                        "MPEG-2.5 audio is not supported");
            }

            int MPEGVersion = frameInfo.getMpegId();
            EncodingType.Encoding encoding = (MPEGVersion == 1)
                ? EncodingType.Encoding.MPEG1AUDIO
                : EncodingType.Encoding.MPEG2AUDIO;
            EncodingType encodingType = new EncodingType(encoding, "MPEG " +
                    MPEGVersion + " Audio");

            audioTrack = new AudioTrack(
                    encodingType,
                    "MPEG Audio",
                    frameInfo.getNumberOfChannels(),
                    null,
                    frameInfo.getSamplingRate());

            // For example 1152 samples at 44100 Hz give 0.02612 s per frame.
            frameDuration = (double)frameInfo.getNumberOfSamples()
                    / frameInfo.getSamplingRate();
            initialBitRate = frameInfo.getBitRate();
            seekTableStep = (int) (SEEK_TABLE_PERIOD / frameDuration);

            try {
                streamLength = stream.length();

                if (streamLength != -1) {
                    // Assumes every frame has the first frame's length, for example 4180000 bytes
                    // / 418 = 10000 frames x 0.02612 = 261.2 s.
                    duration = frameDuration * streamLength / frameInfo.getFrameLength();

                    LinkedList<Metadata> mdl = new LinkedList<Metadata>();
                    mdl.add(new Metadata("duration", new Double(duration)));
                    onMetaData(0, mdl);

                    // Reading the ID3v1 tag moves the stream, which the seek after the frame copy
                    // undoes.
                    stream.seek(streamLength - 128);
                    ID3.getID3v1Metadata(stream, metadata);
                }
            } catch (IOException ex) {
                // TODO - log?
            }

            // Set even when the length or ID3v1 read failed, so this block runs only once.
            isInitialized = true;
        }

        long currentFrame = frameNumber++;

        // Once any frame's bit rate differs from the first, the stream counts as variable bit rate
        // for good.
        if (!isVariableBitRate && frameInfo.getBitRate() != initialBitRate) {
            isVariableBitRate = true;
        }

        if (    currentFrame % seekTableStep == 0 &&
                !seekTable.containsKey(currentFrame)) {
            long framePos = startPos + frameInfo.getHeaderOffset();
            seekTable.put(currentFrame, framePos);
            
            if (isVariableBitRate && streamLength != -1) {
                double currentTime = currentFrame * frameDuration;
                // Extrapolates from progress so far, for example frame 191 at 4.989 s found at
                // byte 100000 of 4000000 gives about 199.6 s.
                duration = currentTime * streamLength/framePos;

                LinkedList<Metadata> mdl = new LinkedList<Metadata>();
                mdl.add(new Metadata("duration", new Double(duration)));
                onMetaData(currentTime, mdl);
            }
        }

        byte[] data = new byte[frameLength];
        // The frame is copied from the read buffer when it lies wholly inside; otherwise it is
        // read again straight from the stream.
        if ((long) headerOffset + frameLength <= numRead) {
            System.arraycopy(buffer, headerOffset, data, 0, frameLength);
        } else {
            stream.seek(startPos + headerOffset);
            stream.readFully(data);
        }
        stream.seek(startPos + headerOffset + frameLength);

        return new CompressedAudioData(frameDuration * currentFrame, 0, data);
    }

    @Override
    public int getLastVideoTimeStampSeen() {
        return 0;
    }

    // TODO - record seek losses
    @Override
    public double seek(double seekToTime) throws IOException {
        // Seeks to the frame boundary nearest seekToTime from below and returns that boundary's
        // time. Negative times are treated as 0.
        if (seekToTime < 0) {
            seekToTime = 0;
        }
        double currentTime = frameNumber * frameDuration;

        if (seekToTime == currentTime) {
            return seekToTime;
        }

        if (seekToTime == 0) {
            frameNumber = 0;
            stream.seek(firstFramePosition);
            return seekToTime;
        }

        long seekPosition;

        if (seekToTime > currentTime) {
            // find closest frame boundary from currentTime
            try {
                // Reads and drops frames until the next one would start at or after the target;
                // end of stream stops the walk early.
                while ((frameNumber + 1) * frameDuration < seekToTime) {
                    getData();
                }
            } catch (EOFException ex) {
            }

            return frameNumber * frameDuration;
        } else {
            // find closest seek table entry before seekToTime, then the frame as going forward
            Long key = null;
            // Finds the last recorded frame that starts before the target, or none, in which case
            // playback restarts from the first frame.
            Iterator<Long> seekTableIter = seekTable.keySet().iterator();

            while (seekTableIter.hasNext()) {
                Long nextKey = seekTableIter.next();
                if (nextKey * frameDuration < seekToTime) {
                    key = nextKey;
                } else {
                    break;
                }
            }

            if (key != null) {
                seekPosition = seekTable.get(key);
                frameNumber = key;
            } else {
                seekPosition = firstFramePosition;
                frameNumber = 0;
            }

            stream.seek(seekPosition);
            // The position is now before the target, so this call takes the forward branch once.
            return seek(seekToTime);
        }
    }

    /**
     * Protocol names compare without regard to case.
     */
    @Override
    protected boolean canSeekInProtocol(String protocol) {
        String p = protocol.toLowerCase();
        return (    p.equals("ftp") ||
                    p.equals("file") ||
                    p.equals("http") ||
                    p.equals("jar")
        );
    }

    /**
     * May read one frame to initialize first; the stream position is restored, while the frame
     * counter and seek table keep what that read recorded.
     */
    AudioTrack getAudioTrack() {
        initialize();
        return audioTrack;
    }

    Map<String, Object> getMetadata() {
        initialize();
        return metadata;
    }

    /**
     * Returns false when the first frame could not be read, for example when no header was found
     * or an IOException occurred.
     */
    private boolean initialize() {
        if (!isInitialized) {
            long startPos = -1;
            try {
                startPos = stream.getStreamPosition();
                getData();
            } catch (IOException ex) {
                // TODO - log?
            } finally {
                if (startPos != -1) {
                    try {
                        stream.seek(startPos);
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return isInitialized;
    }
}
