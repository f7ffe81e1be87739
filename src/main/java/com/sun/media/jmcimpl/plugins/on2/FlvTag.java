package com.sun.media.jmcimpl.plugins.on2;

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
