package com.sun.medialib.codec.mpad;

/**
 * The MPEG-2 multichannel extension (ISO 13818-3) carried in the ancillary data of Layer I and
 * II frames. This decoder plays the main program only: requestId stays 0, so no extension
 * channel is asked for and none is decoded.
 */
class MultiChannel {

    static class Config {
        int mcNCh;          // extension channels
        int center;
        int surround;       // 0 none, 1 mono surround, 2 stereo surround
        int secondProgr;
        int mlNCh;          // multilingual channels
        int requestId;      // bits of the channels wanted; 0 the main program alone
        int status;         // 0 decoded, 1 more frames needed, -1 none
    }

    /**
     * Every count starts at 0, requestId included.
     */
    Config mc = new Config();
    int nmlch;
    int mlFs;               // 1 when the multilingual channels run at half rate
    InStream mcIn = new InStream();

    /**
     * Decodes the extension from mcIn; returns its status, always -1 here since no extension
     * decoding is supported.
     */
    int mcData(int nbits) {
        // nbits and mcIn are not read; -1 matches Config.status for no extension.
        return -1;
    }
}
