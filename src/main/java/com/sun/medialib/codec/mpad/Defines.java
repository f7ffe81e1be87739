package com.sun.medialib.codec.mpad;

/**
 * Sizes of the Layer I and II data.
 */
class Defines {

    static final int SUBBANDS = 32;
    static final int GRANULES = 12;      // sample sets of one part
    static final int PARTS = 3;          // Layer I frames kept, or the three parts of a Layer II frame
    static final int MAX_CHANNELS = 12;  // main, multichannel and multilingual channels
}
