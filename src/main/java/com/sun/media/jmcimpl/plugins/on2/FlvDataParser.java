/*
 * Parses the body of one FLV script tag, a sequence of typed values, reading from the parent
 * parser's stream so the position moves for both. Reads go through helpers that add to this
 * instance's own bytesRead, which readData checks against the tag's data size to stop and to skip
 * the rest. When the first string is onMetaData, each ECMA array's name-value pairs become
 * Metadata entries, which are passed to onMetaData with the tag's time in seconds.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmcimpl.Logger;
import com.sun.media.jmcimpl.plugins.javapeer.Metadata;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FlvDataParser extends FlvParser {
	private FlvParser parentParser;
	private int bytes2Read;
	private boolean processingMetadata = false;
	private List<Metadata> metadataList;
	private FlvParser.FlvTag cTag;

	static final boolean trace = false;
	static final Logger log = null;

	/**
	 * Calls the empty FlvParser constructor, so no header is read, and bytesRead starts at 0 for
	 * this tag.
	 */
	FlvDataParser(FlvParser parent)
	{
		parentParser = parent;
		ds = parentParser.ds;
		mdll = parentParser.getMetadataListeners();
	}

	void readData(FlvTag flvTag) throws IOException
	{
		bytes2Read = flvTag.dataSize;
		cTag  = flvTag;
		boolean done = false;
		// If the first byte is not a string type marker, the body is not parsed; after that one
		// byte, the rest is skipped below.
		if(readByte() != FlvDataValue.STRING) {
			done = true; // ignore
		} else {
			String methodName = readString();

			if(methodName.contentEquals("onMetaData"))
				processingMetadata = true;
		}

		FlvDataValue sdv;

		while(bytesRead < bytes2Read && !done) {
			sdv = readDataValue();
			done = sdv.scriptDataObjectEnd;
		}

		// The stream must end at the tag's end because getData next reads a 4-byte size field. For
		// example, dataSize 300 with 280 bytes parsed skips 20.
		if(bytesRead < bytes2Read) {
			skip(bytes2Read - bytesRead);
		}
	}

	class ScriptString {
		boolean scriptDataObjectEnd;
		public ScriptString() { scriptDataObjectEnd = false; }

		String string;
	}

	class ScriptDataObject {
		boolean scriptDataObjectEnd;
		public ScriptDataObject() { scriptDataObjectEnd = false; }

		String name;
		FlvDataValue value;
	}

	class FlvDataValue {
		static final byte NUMBER = 0;
		static final byte BOOLEAN = 1;
		static final byte STRING = 2;
		static final byte OBJECT = 3;
		static final byte MOVIE_CLIP = 4;
		static final byte NULL = 5;
		static final byte UNDEFINED = 6;
		static final byte REFERENCE = 7;
		static final byte ECMA_ARRAY = 8;
		static final byte END_OF_DATA = 9;
		static final byte STRICT_ARRAY = 10;
		static final byte DATE = 11;
		static final byte LONG_STRING = 12;

		boolean scriptDataObjectEnd = false;
		/**
		 * Only NUMBER (Double), BOOLEAN (Boolean) and STRING (String) set obj. Other types leave
		 * it null, and so do any Metadata built from them.
		 */
		Object obj;
	}

	/**
	 * The property name is read and dropped. The end flag is taken from the value, which sets it
	 * for the END_OF_DATA marker.
	 */
	ScriptDataObject readDataObject() throws IOException
	{
		ScriptDataObject dao = new ScriptDataObject();

		readString();

		FlvDataValue value = readDataValue();
		dao.scriptDataObjectEnd = value.scriptDataObjectEnd;

		return dao;
	}

	FlvDataValue readDataValue() throws IOException
	{
		boolean b;
		FlvDataValue sdv = new FlvDataValue();

		// A type code outside these constants consumes only this byte and returns a value with a
		// null obj and no end flag.
		byte vType = readByte();
		switch(vType)
		{
		case FlvDataValue.NUMBER :
			Double d = readDouble();
			sdv.obj = d;
			break;
		case FlvDataValue.BOOLEAN:
			b = readByte() != 0;
			sdv.obj = b;
			break;
		case FlvDataValue.STRING:
			String xs = readString();
			sdv.obj = xs;
			break;
		case FlvDataValue.OBJECT: {
			ScriptDataObject innerObject;
			// Properties are read until an end marker, and the bytesRead check also stops the loop
			// once the tag's data size has been consumed.
			do {
				innerObject = readDataObject();
			} while(!innerObject.scriptDataObjectEnd && bytesRead < bytes2Read);
			break;
		}
		case FlvDataValue.MOVIE_CLIP:
			xs = readString();
			break;
		case FlvDataValue.NULL:
			break;
		case FlvDataValue.UNDEFINED:
			break;
		case FlvDataValue.REFERENCE:
			// uint16 reference data is skipped
			skip(2);
			break;
		case FlvDataValue.ECMA_ARRAY:
			readArray();
			break;
		case FlvDataValue.END_OF_DATA:
			sdv.scriptDataObjectEnd = true;
			break;
		case FlvDataValue.STRICT_ARRAY:
			readStrictArray();
			break;
		case FlvDataValue.DATE:
			// a double of milliseconds and a 16 bit time zone offset are skipped
			skip(10);
			break;
		case FlvDataValue.LONG_STRING:
			xs = readLongString();
			break;
		}

		return sdv;
	}

	double readDouble() throws IOException
	{
		double d = ds.readDouble();
		add2br(8);
		return d;
	}

	int readUnsignedShort() throws IOException
	{
		int retVal = ds.readUnsignedShort();
		add2br(2);
		return retVal;
	}

	/**
	 * The value is big-endian and is rejected when its top bit is set, so the result fits 0 to
	 * Integer.MAX_VALUE; for example 00 00 01 00 gives 256.
	 */
	long readU32() throws IOException
	{
		byte b[] = new byte[4];

		ds.readFully(b);
		if(b[0] < 0)
			throw new IOException("unsigned value exceeds signed range");

		add2br(4);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	String readString(int len) throws IOException
	{
		byte ba[] = new byte[len];

		ds.readFully(ba);
		add2br(len);
		return new String(ba, "UTF-8");
	}

	/**
	 * Short strings carry a 2-byte length, so they hold at most 65535 bytes.
	 */
	String readString() throws IOException
	{
		int len =  readUnsignedShort();
		return readString(len);
	}

	String readLongString() throws IOException
	{
		long len =  readU32();
		if(len > Integer.MAX_VALUE)
			throw new IOException("String length exceeds signed range");

		return readString((int)len);
	}

	void readArray() throws IOException
	{
		// the array length is only a hint; elements are read up to the end marker
		readU32();

		int numElements = 0;

		// A fresh list is made for each array and filled only from non-terminator entries, so
		// numElements matches its size at each add.
		if(processingMetadata)
			metadataList = new LinkedList<Metadata>();

		FlvDataValue flvValue;
		do {
			String attribute = readString();
			flvValue = readDataValue();

			if(processingMetadata && !flvValue.scriptDataObjectEnd)
				metadataList.add(numElements, new Metadata(attribute, flvValue.obj));

			numElements++;
		} while(!flvValue.scriptDataObjectEnd);

		// Tag timestamps are milliseconds, so 1500 becomes 1.5 seconds.
		if(processingMetadata)
			onMetaData(cTag.timeStamp/1000.0, metadataList);
	}

	/**
	 * Strict arrays have no names and no end marker, so exactly arrayLen values are read.
	 */
	void readStrictArray() throws IOException
	{
		long arrayLen = readU32();

		for(int i=0; i < arrayLen; i++) {
			readDataValue();
		}
	}
}
