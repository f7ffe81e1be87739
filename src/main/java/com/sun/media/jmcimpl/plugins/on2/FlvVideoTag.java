/*
 * Holds the frame-type and codec-ID fields of an FLV video tag header, with their named byte
 * values. It can pack both fields back into one header byte or print them as text. The provider's
 * probe reads one of these tags and checks codecID against the VP6 constants.
 */
package com.sun.media.jmcimpl.plugins.on2;

class FlvVideoTag {

    byte frameType;
    static final byte KEYFRAME = 1;
    static final byte INTER_FRAME = 2;
    static final byte DISPOSABLE_INTER_FRAME = 3;
    static final byte GENERATED_KEYFRAME = 4;
    static final byte VIDEO_INFO = 5;


    byte codecID;
    static final byte H263_VIDEO_PACKET = 2;
    static final byte SCREEN_VIDEO_PACKET = 3;
    static final byte VP6_VIDEO_PACKET = 4;
    static final byte VP6_ALPHA_VIDEO_PACKET = 5;
    static final byte SCREEN_VIDEO_V2_PACKET = 6;
    static final byte AVC_VIDEO_PACKET = 7;

    /**
     * Puts the frame type in the high nibble and the codec ID in the low nibble, so a keyframe (1)
     * with VP6 (4) gives 0x10 | 0x04 = 0x14.
     */
    byte toByte() {
        byte b = (byte) (frameType << 4);
        b = (byte) (b & 0xf0); // only 4 bits
        byte e = (byte) (codecID & 0x0f); // only 4 bits
        b = (byte) (b | e); // combine bitwise
        return b;
    }

    static String[] codecNames = {"H263", "Screen Video", "VP6", "VP6 alpha", "Screen Video, v2", "AVC"};
    static String[] frameTypeNames = {"Key","Inter","Disposable Inter", "Generated key", "Video information"};

    @Override
    public String toString() {
        String s = new String("Frametype: ");
        // Frame types 1 to 5 and codec IDs 2 to 7 index their name arrays from zero, so VP6 (4)
        // reads codecNames[2], "VP6". Any other value prints as unknown with its number.
        if (frameType >= KEYFRAME && frameType < (frameTypeNames.length + 1) ) {
            s += frameTypeNames[frameType - 1];
        } else {
            s += "unknown(" + frameType + ")";
        }
        s += ", encoding:";
        if (codecID >= H263_VIDEO_PACKET && codecID < (codecNames.length + H263_VIDEO_PACKET)) {
            s += codecNames[codecID - H263_VIDEO_PACKET];
        } else {
            s += "Unkown(" + codecID + ")";
        }
        return s;
    }
}
