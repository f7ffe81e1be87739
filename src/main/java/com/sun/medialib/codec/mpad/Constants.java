package com.sun.medialib.codec.mpad;

/**
 * States of the MPEG audio decoder, as MPADException carries them.
 */
public interface Constants {

    /** ancillary data runs over into the next frame */
    int MPAD_ERR_ANCILLARY = -1;
    /** the frame's CRC does not match */
    int MPAD_ERR_CRC = -2;
    /** the frame ends before its data does */
    int MPAD_ERR_SYNC = -3;
    /** no frame header in the data */
    int MPAD_ERR_NO_HEADER = -4;
    /** the data ends inside the frame */
    int MPAD_ERR_INCOMPLETE = -5;
    /** the decoder has not seen a frame yet */
    int MPAD_ERR_NO_FRAME = -6;
    /** a damaged frame that can be skipped */
    int MPAD_ERR_BAD_FRAME = -9;
}
