package com.sun.medialib.codec.mpad;

/**
 * The state that the layer decoders share for one stream: the bit reader over the current
 * frame, its header, the Layer I/II side information and subband samples of the last three
 * parts, and where the synthesized samples go.
 */
class AudioData {

    InStream in = new InStream();
    Header header = new Header();
    CRC crc = new CRC();
    int noCRC;              // 1 to skip the CRC check
    int quality;            // 0 full rate, 1 half, 2 quarter

    // [part][channel][subband]
    byte[][][] allocation = new byte[Defines.PARTS][Defines.MAX_CHANNELS][Defines.SUBBANDS];
    byte[][][] scalefactor = new byte[Defines.PARTS][Defines.MAX_CHANNELS][Defines.SUBBANDS];
    // [part][granule][channel][subband]
    float[][][][] fbuffer = new float[Defines.PARTS][Defines.GRANULES][Defines.MAX_CHANNELS][Defines.SUBBANDS];
    /**
     * Decoder.reset sets it back to 0.
     */
    int l1part;

    float[][] out;
    int[] outOffset;
}
