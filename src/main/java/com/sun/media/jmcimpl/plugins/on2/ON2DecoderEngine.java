package com.sun.media.jmcimpl.plugins.on2;

/**
 * Class for communication with ON2 VP6 codec which resides in shared library
 * on2_decoder. A fully initialized decoder instance is a precondition for calling
 * its methods.
 *
 * @see VP6Decoder
 *
 */
class ON2DecoderEngine {

// constants and members

	private long on2DecoderPtr = 0;	// points to native object

// contructors etc.

	/**
	 * Default constructor
	 */
	ON2DecoderEngine()
	{
		System.err.println("Constructed ON2 Decoder...\n");
	}

// native methods

	private native long nativeInitON2DecoderLibrary();
	/**
	 * decoderPtr is the value returned by nativeInitON2DecoderLibrary; every native call needs it.
	 */
	private native void nativeDecode(long decoderPtr, byte[] videoBufferPtr, int bufferOffset, int byteCount);
	private native boolean nativeGetNextFrame(long decoderPtr, int[] buf);

// public interface

	/**
	 * Initializes ON2 decoder - creates instance of native ON2 decoder
	 * <br>
	 */
	void init()
	{
		try
		{
			on2DecoderPtr = nativeInitON2DecoderLibrary();
			// Zero means no native decoder was created. init reports this only on stderr and does
			// not throw, so callers cannot tell from the return.
			if (on2DecoderPtr == 0)
				System.err.println("ERROR: Unable to init ON2 Decoder!\n");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Hands ON2 decoder next compressed video frame inside video packet
     * @param videoBufferPtr byte array containing video packet
     * @param bufferOffset index of first byte to be taken into consideration while processing
     * @param byteCount count of bytes to be processed
     */
    void decode(byte[] videoBufferPtr, int bufferOffset, int byteCount)
	{
        // The pointer is passed as is, so init must have run before any decode.
        nativeDecode(on2DecoderPtr,videoBufferPtr,bufferOffset,byteCount);
	}

    /**
     * Queries ON2 decoder for RGB data of next frame
     * @param buf buffer for decoded RGB data
     * @return true if next frame was returned, false otherwise
     * Note: If the next frame is available, method return true and buf contains normal byte RGB data
     * of the decoded frame.
     */
	boolean getRGBFrame(int[] buf)
	{
		// buf is written by the native side, and its contents only count when true is returned.
		return nativeGetNextFrame(on2DecoderPtr,buf);
	}

	/**
	 * Decodes a video packet and queries the decoder for RGB data of the next frame.
	 * @param videoBufferPtr byte array containing video packet
	 * @param bufferOffset index of first byte to be processed
	 * @param byteCount count of video bytes to be processed
	 * @param buf buffer for decoded RGB data
	 * @return true if next frame was returned, false otherwise
	 * @throws Exception if decoding fails
	 */
	boolean decodeToRGB(byte[] videoBufferPtr, int bufferOffset, int byteCount, int[] buf) throws Exception
	{
		// Decode must come first; the frame fetched next is the one produced after this packet was
		// handed in.
		nativeDecode(on2DecoderPtr,videoBufferPtr,bufferOffset,byteCount);
		return nativeGetNextFrame(on2DecoderPtr,buf);
	}
}
