/*
 * Reads an FLV container from a file, an input stream or a network provider, and each constructor
 * reads the header first so the stream sits on the first 4-byte size field. Each getData call
 * consumes one size field and one tag. Audio tags become audio packets whose bytes are kept only
 * for MP3, and VP6 video becomes video packets filtered by mode. Script tags go to a FlvDataParser
 * sharing the stream, and everything else yields a bare timestamped item. seek and preRoll step
 * through the file using the size fields and need the RandomAccessFile from the File constructor;
 * seek alone hands network streams to the provider.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmc.MediaCorruptedException;
import com.sun.media.jmc.MediaUnavailableException;
import com.sun.media.jmcimpl.Logger;
import com.sun.media.jmcimpl.MediaNetworkProvider;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedAudioData;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedVideoData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaData;
import com.sun.media.jmcimpl.plugins.javapeer.MediaParser;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.imageio.stream.ImageInputStreamImpl;

public class FlvParser extends MediaParser
{
	static final boolean trace = false;

	static final Logger log = null;
	/**
	 * Shared with each FlvDataParser that getData creates, so both read from one position.
	 */
	protected DataInput ds;

	MediaNetworkProvider mediaNetworkProvider = null;
	/**
	 * Grows through add2br in the read helpers. Calls made straight on ds, such as ds.skipBytes,
	 * leave it unchanged.
	 */
	int bytesRead = 0;
	/**
	 * Held in milliseconds; seek compares the requested time with it to choose between moving
	 * backwards or forwards.
	 */
	int lastVideoTimeStampSeen = 0;
	FlvTag currentFLVTag;
	int sizeOfPreviousTag;
	FlashHeader header = null;
	boolean eof = false;
	FlvInfo flvInfo;

	private static int FLV_VIDEO_TRACK = 0;
	private static int FLV_AUDIO_TRACK = 1;
	private static int FLV_DATA_TRACK = 2;

	/**
	 * The {@link ParserMode} controls which video packets {@link #getData()} returns. In
	 * AUDIO_ONLY_UNTIL_NEXT_KEYFRAME mode video packets are skipped until the next key frame, at which
	 * point the mode switches back to ALL_PACKETS.
	 */
	public enum ParserMode {
		ALL_PACKETS,
		AUDIO_ONLY,
		VIDEO_ONLY,
		AUDIO_PLUS_KEYFRAMES_ONLY,
		AUDIO_ONLY_UNTIL_NEXT_KEYFRAME
	}
	/**
	 * getData reads this only for VP6 video tags; audio and script tags pass whatever the mode is.
	 */
	protected ParserMode mode = ParserMode.ALL_PACKETS;

	protected FlvParser()
	{
	}

	/**
	 * Any IOException, including a missing file, becomes MediaUnavailableException.
	 */
	FlvParser(File aFile)
	{
		try {
			ds = new RandomAccessFile(aFile, "r");
		} catch (IOException e) {
			throw new MediaUnavailableException(e);
		}
		readHeader();
	}

	FlvParser(InputStream inputStream)
	{
		ds = new DataInputStream(inputStream);
		readHeader();
	}

	FlvParser(MediaNetworkProvider mnp)
	{
		try {
			ds = mnp.getContentStream();
			mediaNetworkProvider = mnp;
		} catch(Exception e) {
			throw new MediaUnavailableException(e);
		}
		readHeader();
	}

	@Override
	public boolean hasAudioTrack()
	{
		// Reflects the header flag bits, not the tags actually present.
		return flvInfo.containsAudio;
	}

	@Override
	public boolean hasVideoTrack()
	{
		return flvInfo.containsVideo;
	}

	protected void add2br(long i)
	{
		bytesRead += i;
	}

	/**
	 * Pulls tags and discards them until end of stream; any other IOException is printed and also
	 * ends the loop.
	 */
	void parse()
	{
		while(!eof) {
			try {
				getData();
			} catch (EOFException e) {
				return;
			} catch (IOException e) {
				System.err.println("Unexpected IO Exception" + e);
				return;
			}
		}
	}

	class FlvInfo {
		boolean containsAudio = false;
		boolean containsVideo = false;
	}

	class FLVData extends MediaData {
		FLVData(double t) { super(t); }

		Object obj;
	}

	public void setMode(ParserMode newMode)
	{
		this.mode = newMode;
	}

	public ParserMode getMode()
	{
		return this.mode;
	}

	@Override
	public int getLastVideoTimeStampSeen()
	{
		return lastVideoTimeStampSeen;
	}

	@Override
	public MediaData getData() throws IOException
	{
		if(!eof) {
			try {
				sizeOfPreviousTag = readInt();
				// read the tag
				currentFLVTag = readFlvTag();
				switch(currentFLVTag.tagType)
				{
				case FlvTag.FLV_AUDIO: {
					byte data[] = readAudioPacket(currentFLVTag);
					CompressedAudioData data1 = new CompressedAudioData(currentFLVTag.timeStamp / 1000.0, FLV_AUDIO_TRACK, data);
					return data1;
				}
				case FlvTag.FLV_VIDEO:
					lastVideoTimeStampSeen = currentFLVTag.timeStamp;
					// The first body byte is the video header byte read next, so dataSize - 1
					// bytes of body remain.
					if(currentFLVTag.dataSize < 1)
						throw new IOException("Video tag data size too small: " + currentFLVTag.dataSize);
					FlvVideoTag vtag = readVideoTag();
					// only VP6 video is passed on, other video is skipped
					if(vtag.codecID != FlvVideoTag.VP6_VIDEO_PACKET) {
						ds.skipBytes(currentFLVTag.dataSize - 1);
						break;
					}
					switch (mode) {
					case ALL_PACKETS: {
						// Index 0 is filled from vtag.toByte() in place of the header byte already
						// consumed, and the rest of the body follows it.
						byte data[] = new byte[currentFLVTag.dataSize];
						data[0] = vtag.toByte();
						read(data, 1, currentFLVTag.dataSize - 1);
						byte frameType = 0;
						switch (vtag.frameType) {
							case FlvVideoTag.KEYFRAME:
								// key frame
								frameType = 1;
								break;
							case FlvVideoTag.INTER_FRAME:
							case FlvVideoTag.DISPOSABLE_INTER_FRAME:
							case FlvVideoTag.GENERATED_KEYFRAME:
								// delta frame
								frameType = 2;
								break;
							default:
								frameType = 0;
								break;
						}
					CompressedVideoData data1 = new CompressedVideoData(currentFLVTag.timeStamp / 1000.0,
							FLV_VIDEO_TRACK, frameType, data);
						return data1;
					}

					case AUDIO_ONLY_UNTIL_NEXT_KEYFRAME:
						if(vtag.frameType == FlvVideoTag.KEYFRAME) {
							// Later video packets pass again, and this key frame goes out with
							// frame type 1.
							mode = ParserMode.ALL_PACKETS;
							byte data1[] = new byte[currentFLVTag.dataSize];
							data1[0] = vtag.toByte();
							read(data1, 1, currentFLVTag.dataSize - 1);
							return new CompressedVideoData(currentFLVTag.timeStamp / 1000.0, FLV_VIDEO_TRACK,
									(byte) 1, data1);
						} else {
							ds.skipBytes(currentFLVTag.dataSize - 1);
						}
						break;
					default:
						// the other modes pass no video on, so it is skipped
						ds.skipBytes(currentFLVTag.dataSize - 1);
						break;
					}
					break;
				case FlvTag.FLV_SCRIPT:
					// A new parser is made for each script tag, so its byte count starts at 0; it
					// skips to the tag's end itself.
					FlvDataParser dp = new FlvDataParser(this);
					dp.readData(currentFLVTag);
					break;
				default :
					ds.skipBytes(currentFLVTag.dataSize);
				}
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				System.err.println("Unexpected IO Exception" + e);
				throw e;
			}
			// Reached for skipped video, script and unknown tags, and carries only the time in
			// seconds; for example 2500 ms gives 2.5.
			return new FLVData(currentFLVTag.timeStamp/1000.0);
		} else {
			throw new EOFException();
		}
	}

	/**
	 * Clears header before rereading it, because readHeader otherwise returns the cached header
	 * without reading.
	 */
	void preRoll() throws IOException
	{
		((RandomAccessFile)ds).seek(0);

		header = null;
		readHeader();
		// Consumes tags up to the first audio or video tag; a stream with neither ends in
		// EOFException.
		do {
			try {
				sizeOfPreviousTag = readInt();

				//read the tag
				currentFLVTag = readFlvTag();

				//Now consume the data
				ds.skipBytes(currentFLVTag.dataSize);
			} catch (EOFException e) {
				e.printStackTrace();
				throw e;
			}
		} while(currentFLVTag.tagType != FlvTag.FLV_AUDIO && currentFLVTag.tagType != FlvTag.FLV_VIDEO);		// not looking for meta things, script tags etc here...

		// The size field after that tag is 11 + dataSize, and backing up by it plus 8 lands on the
		// size field before the tag. For example, dataSize 100 gives 111 and a 119-byte step, so
		// the next getData returns that tag.
		sizeOfPreviousTag = readInt();

		long currentFilePtrPos = ((RandomAccessFile)ds).getFilePointer();
		((RandomAccessFile)ds).seek(currentFilePtrPos - (sizeOfPreviousTag + 8));
		// back up to the size field preceding the first audio or video tag
	}

	/**
	 * Move the file pointer to the given time in seconds.  Both the seekToTime parameter and the
	 * return value are in units of seconds.
	 * @param seekToTime the time (in seconds) requested
	 * @return the actual achieved time (in seconds) of the video key frame the stream is positioned at.
	 */
	@Override
	public double seek(double seekToTime) throws IOException
	{
		if(ds instanceof ImageInputStreamImpl) {
			// stream supplied by the network provider
			mediaNetworkProvider.seekClone((long)seekToTime);
			return seekToTime;
		}
		long desiredTS = (long) (seekToTime * 1000);

		// Time zero goes just past a 9-byte header to the first size field and skips the key frame
		// scan.
		if(desiredTS == 0) {
			((RandomAccessFile)ds).seek(0L);
			ds.skipBytes(9);
			return seekToTime;
		}

		if(desiredTS == lastVideoTimeStampSeen)
			return seekToTime;
		else if(desiredTS < lastVideoTimeStampSeen) {
			// at the end of the file the last size field has been read already
			if(((RandomAccessFile)ds).getFilePointer() == ((RandomAccessFile)ds).length()) {
				((RandomAccessFile)ds).seek(((RandomAccessFile)ds).length() - 4);
			}
			// Reads the size of the last tag read and backs up to the size field before it, as
			// preRoll does.
			sizeOfPreviousTag = readInt();
			long currentFilePtrPos = ((RandomAccessFile)ds).getFilePointer();
			((RandomAccessFile)ds).seek(currentFilePtrPos - (sizeOfPreviousTag + 8));
			// Each pass reads a size field, jumps to the previous tag's start, reads its header
			// and returns to the size field before it. The walk stops at the first tag whose time
			// is zero or not later than desiredTS; for example, tags at 5000, 4000 and 2960 ms
			// with desiredTS 3000 stop before the 2960 tag.
			do {
				sizeOfPreviousTag = readInt();
				// A zero size field is the one before the first tag, so the stream is put back
				// onto it and the walk ends.
				if(sizeOfPreviousTag == 0) {
					currentFilePtrPos = ((RandomAccessFile)ds).getFilePointer();
					((RandomAccessFile)ds).seek(currentFilePtrPos - 4);
					break;
				}

				currentFilePtrPos = ((RandomAccessFile)ds).getFilePointer();
				((RandomAccessFile)ds).seek(currentFilePtrPos - (sizeOfPreviousTag + 4)); // back up to the start of the previous tag

				currentFLVTag = readFlvTag();

				currentFilePtrPos = ((RandomAccessFile)ds).getFilePointer();
				((RandomAccessFile)ds).seek(currentFilePtrPos - 15);	 // back up over the tag header (11) and its preceding size field (4)

			} while(currentFLVTag.timeStamp != 0 && currentFLVTag.timeStamp > desiredTS);
		} else // seek forward from current position ONLY if desired time is ahead of current fp time
			while(true)
			{
				// Walks forward over whole tags from the current position; any exception, EOF
				// included, ends the walk where it stopped.
				try {
					sizeOfPreviousTag = readInt();
					currentFLVTag = readFlvTag();
					ds.skipBytes(currentFLVTag.dataSize);
				} catch (Exception ex) {

					ex.printStackTrace();
					break;
				}
				if(currentFLVTag.timeStamp >= desiredTS) {
					// back up to this tag, which the key frame scan below starts from
					((RandomAccessFile)ds).seek(((RandomAccessFile)ds).getFilePointer() - (15 + currentFLVTag.dataSize));
					break;
				}
			}

		// advance to the next video key frame and position the stream at its tag
		try {
			while(true)
			{
				// Starts from a size field left by the steps above. Non-video tags and non-key
				// video frames are skipped whole.
				sizeOfPreviousTag = readInt();
				currentFLVTag = readFlvTag();
				if(currentFLVTag.tagType != FlvTag.FLV_VIDEO) {
					ds.skipBytes(currentFLVTag.dataSize);
				} else {
					FlvVideoTag vtag = readVideoTag();
					if(vtag.frameType == FlvVideoTag.KEYFRAME) {	// back up over the size field (4), the tag header (11) and the video tag byte (1)
						((RandomAccessFile)ds).seek(((RandomAccessFile)ds).getFilePointer() - 16);
						break;
					} else {
						ds.skipBytes(currentFLVTag.dataSize - 1);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Later seeks are measured from this key frame, whose timestamp is returned in seconds;
		// for example 4000 gives 4.0.
		lastVideoTimeStampSeen = currentFLVTag.timeStamp;

		return currentFLVTag.timeStamp/1000.0;
	}

	/**
	 * Reads go straight to ds, so bytesRead does not count the header.
	 */
	FlashHeader readHeader()
	{
		if (header != null)
			return header;

		try {
			header = new FlashHeader();
			flvInfo = new FlvInfo();
			ds.readFully(header.signature, 0, 3);
			header.version = ds.readByte();
			header.flags = ds.readByte();
			header.offset = ds.readInt();

			// offset is the header length; anything past the 9 bytes just read is skipped so the
			// stream lands on the first size field.
			if(header.offset > 9) {
				ds.skipBytes(header.offset - 9);
			}
		} catch (IOException ioe) {
			System.err.println("Exception caught reading header" + ioe);
			header = null;
			throw new MediaCorruptedException("Could not read the FLV header: " + ioe);
		}

		// The mask is 250, so only bits 2 (value 4, audio) and 0 (value 1, video) may be set; for
		// example 5 means both, and 8 is rejected.
		if ((header.flags & (256 - 6)) != 0)	// files with bits set beyond bits 2 and 0 are not valid.
			throw new MediaCorruptedException("Bad type flags in header!");
		else {
			flvInfo.containsAudio = (header.flags & 4) != 0;
			flvInfo.containsVideo = !((header.flags & 1) == 0);
		}

		return header;
	}

	class FlvTag {
		static final byte FLV_AUDIO = 8;
		static final byte FLV_VIDEO = 9;
		static final byte FLV_SCRIPT = 0x12;

		byte tagType;
		int dataSize;
		int timeStamp;
		byte timeStampExtended;
		int  streamID;

		public String toString() {
			String s = new String("type = ");
			switch(tagType) {
			case FLV_AUDIO:
				s += "audio";
				break;
			case FLV_VIDEO:
				s += "video";
				break;
			case FLV_SCRIPT:
				s += "script";
				break;
			default:
				s += "tag unknown";
			}
			return s;
		}
	}
	/**
	 * Reads an 11-byte header, in which the extra byte becomes timestamp bits 31 to 24; for
	 * example timestamp 0x000010 with extra byte 0x01 gives 0x01000010.
	 */
	FlvTag readFlvTag() throws IOException
	{
		FlvTag flvTag = new FlvTag();
		flvTag.tagType = readByte();
		flvTag.dataSize = readU24();
		flvTag.timeStamp = readU24();
		flvTag.timeStampExtended = readByte();
		if(flvTag.timeStampExtended != 0) {
			flvTag.timeStamp |= ((flvTag.timeStampExtended & 0xff) << 24);
		}
		flvTag.streamID = readU24();

		return flvTag;
	}

	/**
	 * The high nibble is the frame type and the low nibble the codec id; for example 0x14 gives 1
	 * and 4.
	 */
	FlvVideoTag readVideoTag() throws IOException
	{
		FlvVideoTag vTag = new FlvVideoTag();

		byte b = readByte();

		vTag.frameType = (byte)((b & 0xf0) >> 4);
		vTag.codecID =  (byte)(b & 0xf);

		return vTag;
	}

	FlvVideoTag readVideoTag(byte data[]) throws IOException
	{
		FlvVideoTag vTag = new FlvVideoTag();

		byte b = data[0];

		vTag.frameType = (byte)((b & 0xf0) >> 4);
		vTag.codecID =  (byte)(b & 0xf);

		return vTag;
	}

	byte[] readVideoPacket(FlvTag flvTag) throws IOException
	{
		byte data[] = new byte[flvTag.dataSize];
		read(data, flvTag.dataSize);
		return data;
	}
	/**
	 * Only MP3 bodies are kept; for other formats the body is skipped and null is returned as the
	 * packet data.
	 */
	byte[] readAudioPacket(FlvTag flvTag) throws IOException
	{
		byte[] audioData = null;
		FlvAudioTag aTag = new FlvAudioTag();

		if(flvTag.dataSize < 1)
			throw new IOException("Audio tag data size too small: " + flvTag.dataSize);

		aTag.readTag(ds);

		if(aTag.format == FlvAudioTag.MP3) {
			audioData = new byte[flvTag.dataSize - 1];
			read(audioData);

			if(audioData.length < 2)
				throw new IOException("MP3 audio packet too short: " + audioData.length);

			// Bits 4 and 3 of the second MPEG frame header byte give the version: 0 and 1 throw,
			// while 2 and 3 pass, as with 0xFB, which gives 3. The exception is unchecked, so
			// getData's IOException handler does not catch it.
			switch((audioData[1] & 0x18) >> 3) {
			case 0:
				throw new UnsupportedOperationException("MPEG-2.5 audio is not supported!");
			case 1:
				throw new UnsupportedOperationException("\"Reserved\" MPEG audio version is not supported!");
			}
		} else skip(flvTag.dataSize - 1);

		return audioData;
	}

	void skip(int n) throws IOException
	{
		ds.skipBytes(n);
		add2br(n);
	}

	byte readByte() throws IOException
	{
		int retVal = ds.readByte();
		add2br(1);
		return (byte)retVal;
	}

	/**
	 * Reads a big-endian unsigned 24-bit value from 0 to 16777215; for example 01 02 03 gives
	 * 66051.
	 */
	int readU24() throws IOException
	{
		byte[] b = new byte[3];

		ds.readFully(b, 0, 3);
		add2br(3);

		return ((b[0] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[2] & 0xff);
	}

	int read(byte b[]) throws IOException
	{
		ds.readFully(b);
		add2br(b.length);
		return b.length;
	}

	int read(byte b[], int count) throws IOException
	{
		ds.readFully(b, 0, count);
		add2br(count);
		return count;
	}

	int read(byte b[], int off, int len) throws IOException
	{
		ds.readFully(b, off, len);
		add2br(len);
		return len;
	}

	int readInt() throws IOException
	{
		int i = ds.readInt();
		add2br(4);
		return i;
	}
}
