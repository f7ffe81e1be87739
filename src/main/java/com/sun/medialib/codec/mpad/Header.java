package com.sun.medialib.codec.mpad;

/**
 * The fields of an MPEG audio frame header (ISO 11172-3, 2.4.2.3), and what the layer decoders
 * work out of them.
 */
class Header {

    private static final int[][][] BIT_RATES = {
        {   // MPEG-1, layers I to III
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
        },
        {   // MPEG-2 and 2.5, layers I to III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
        }
    };
    private static final int[] SAMPLING_RATES = {44100, 48000, 32000};

    int version;            // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
    int layer;
    int protectionBit;      // 0 when a CRC follows the header
    int bitRate;            // kbit/s
    int samplingRate;
    int padding;
    int mode;               // 0 stereo, 1 joint stereo, 2 dual channel, 3 mono
    int modeExtension;
    int nchannels;
    int frameLength;        // bytes, header included
    int bitsInFrame;
    int headerBitlength;    // header and CRC
    int nsamples;           // per channel
    int ancillaryLength;
    int crcBits;            // the 16 header bits after the protection bit
    int crcWord;

    /**
     * Reads the header at off; false when there is none there.
     */
    boolean parse(byte[] buf, int off) {
        // The four header bytes are read before the sync check, so four bytes must follow off in
        // buf.
        int b1 = buf[off + 1] & 0xff;
        int b2 = buf[off + 2] & 0xff;
        int b3 = buf[off + 3] & 0xff;
        // Sync word: eleven set bits across the first two bytes.
        if ((buf[off] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return false;
        }
        version = (b1 >> 3) & 3;
        layer = 4 - ((b1 >> 1) & 3);
        int bitRateIndex = b2 >> 4;
        int samplingIndex = (b2 >> 2) & 3;
        // Reserved version and layer codes, free-format and invalid bit rates and the reserved
        // sampling rate are refused, so bitRate and samplingRate are never 0 below.
        if (version == 1 || layer == 4 || bitRateIndex == 0 || bitRateIndex == 15 || samplingIndex == 3) {
            return false;
        }
        protectionBit = b1 & 1;
        bitRate = BIT_RATES[version == 3 ? 0 : 1][layer - 1][bitRateIndex];
        // MPEG-2 halves and MPEG-2.5 quarters the rate: index 0 gives 44100, 22050 or 11025 Hz.
        samplingRate = SAMPLING_RATES[samplingIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        padding = (b2 >> 1) & 1;
        mode = b3 >> 6;
        modeExtension = (b3 >> 4) & 3;
        nchannels = (mode == 3) ? 1 : 2;
        crcBits = (b2 << 8) | b3;
        if (layer == 1) {
            frameLength = (12000 * bitRate / samplingRate + padding) * 4;
            nsamples = 384;
        } else if (layer == 3 && version != 3) {
            // Half the samples of MPEG-1, so half the factor of the branch below.
            frameLength = 72000 * bitRate / samplingRate + padding;
            nsamples = 576;
        } else {
            // The division truncates: 128 kbit/s at 44100 Hz gives 417 bytes, 418 with padding.
            frameLength = 144000 * bitRate / samplingRate + padding;
            nsamples = 1152;
        }
        bitsInFrame = frameLength << 3;
        // A 16-bit CRC follows the 32-bit header when the protection bit is 0.
        headerBitlength = (protectionBit == 0) ? 48 : 32;
        return true;
    }

    void fill(FrameInfo info, int headerOffset) {
        info.headerOffset = headerOffset;
        info.frameLength = frameLength;
        info.mpegId = (version == 3) ? 1 : 2;
        info.layerId = layer;
        info.numberOfChannels = nchannels;
        info.samplingRate = samplingRate;
        info.bitRate = bitRate;
        info.numberOfSamples = nsamples;
    }
}
