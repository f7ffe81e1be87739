package com.sun.medialib.codec.mpad;

class Layer1 extends Layer12 implements Constants {

    /**
     * Collects ancillary bits across the three frames of a cycle; its 2016 bytes hold 16128 bits,
     * which is the bound checked before each copy.
     */
    private byte[]      bstore = new byte[2016]; // bitstream store buffer
    /**
     * Next bit to write in bstore; it is reset to 0 at part 0 and set to -1 once a frame's
     * ancillary bits cannot be stored, which leaves the rest of the cycle without usable
     * multichannel data.
     */
    private int         nstore; // # of bits stored in bstore

/**
 * Interpretation of allocation values.
 * each constant is the sign bit mask of a sample with the given allocation
 */
    private static final int[] t_alloc_l1 = {
	1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024,
	2048, 4096, 8192, 16384, 32768
    };

    /**
     * Together with t_alloc_l1 this turns a raw code into code minus (2^allocation - 1); e.g.
     * allocation 2, code 1: the mask 4 is clear, so the sample starts at -3 and adds 1 to give -2,
     * while code 5 has the mask set and gives 1 + 1 = 2.
     */
    private static final float t_falloc[] = { /* 1.0 - t_alloc_l1 */
        0.000000000f,	-1.000000000f,	-3.000000000f,	-7.000000000f,
	-15.000000000f,	-31.000000000f, -63.000000000f,	-127.000000000f,
	-255.000000000f,-511.000000000f,-1023.000000000f, -2047.000000000f, 
	-4095.000000000f,-8191.000000000f,-16383.000000000f
    };

    private static final float t_deqant_mul[] = /* 2.0f / (2 ^ (allocation + 1) - 1) */
    {
        0.0F,   0.6666667F,   0.2857143F,   0.13333334F,
	0.06451613F,   0.031746034F,   0.015748031F,   0.007843138F,
	0.0039138943F,   0.0019550342F,	0.0009770396F,	0.0004884005F,
	0.00024417043F,	0.00012207776F,	6.103702e-05F
    };

/*
 * reads the samples of one granule and performs requantization
 * of the sample numbers.
 *
 * requantization of all samples is done during buffering, because 
 * subsequent layer 1 frames may have different bit allocation information.
 * synthesis of sub-band samples into PCM is done in outSamples12().
 */
    private void
    getSample(byte[][]ba_alloc, byte[][] ba_scalefactor, 
	      int /*NCH*/ nch, int part, float[][] buffer)
	{

	    int /*BITS */ allocation, scfactor;
	    byte[] alloc_ch0 = ba_alloc[0];
	    byte[] alloc_ch1 = ba_alloc[1];
	    byte[] scfactor_ch0 = ba_scalefactor[0];
	    byte[] scfactor_ch1 = ba_scalefactor[1];
	    float[] buffer_ch0 = buffer[0];
	    float[] buffer_ch1 = buffer[1];

	    int		i;

	    // 2/3.7.2.1
	    for (i = 0; i < part; i++) {
		// An allocation of zero means the sub-band carries no code in this granule, so nothing is
		// read and the sample is 0.
		if (0 != (allocation = alloc_ch0[i])) { // read fractional args
		    int /*SINT*/        fraction, bits;
		    float       samples;

		    scfactor = scfactor_ch0[i];
		    samples = 1.0f;
		    fraction = t_alloc_l1[allocation];
		    // A sub-band with allocation a stores a code of a + 1 bits; codes are read per
		    // sub-band, ch0 before ch1, to match the bitstream order.
		    bits = au.in.getBits(allocation + 1);
		    
		    if((bits & fraction) == 0) {
			samples = t_falloc[allocation];
		    } 
		    fraction--;
		    samples += (bits & fraction);

		    /* requantization 2/3.7.2.1 */
		    buffer_ch0[i] = (t_multiple[scfactor] * samples) * 
			t_deqant_mul[allocation];
		} else {
		    buffer_ch0[i] = 0.0f;
		}
		
		// Below part each channel has its own allocation and code; a mono frame skips the second
		// channel.
		if (nch > 1) {
		    if (0 != (allocation = alloc_ch1[i])) {
			int fraction, bits;
			float	samples;

			scfactor = scfactor_ch1[i];
			samples = 1.0f;
			fraction = t_alloc_l1[allocation];
			bits = au.in.getBits(allocation + 1);
			if ((bits & fraction) == 0)
			    samples = t_falloc[allocation];
			
			fraction--;
			
			samples += (bits & fraction);
			buffer_ch1[i] = (t_multiple[scfactor] * samples) * 
			    t_deqant_mul[allocation];
		    } else {
			buffer_ch1[i] = 0.0f;
		    }
		}
	    }

	    // From part upward, one code is read per sub-band and shared by both channels, with only
	    // the scalefactor differing per channel; decodeL1 passes a part below 32 only in
	    // joint-stereo mode.
	    for (; i < 32; i++) {
		if (0 != (allocation = alloc_ch0[i])) {
		    int fraction, bits;
		    float	samples;
		    
		    scfactor = scfactor_ch0[i];
		    samples = 1.0f;
		    fraction = t_alloc_l1[allocation];
		    bits = au.in.getBits(allocation + 1);
		    if ((bits & fraction) == 0)
			samples = t_falloc[allocation];
		    
		    fraction--;
		    
		    samples += (bits & fraction);
		
		    /* requantization 2/3.7.2.1, with the scalefactor of each channel */
		    buffer_ch0[i] = (t_multiple[scfactor] * samples) * t_deqant_mul[allocation];
		    buffer_ch1[i] = (t_multiple[scfactor_ch1[i]] * samples) * t_deqant_mul[allocation];
		} else {
		    buffer_ch1[i] = buffer_ch0[i] = 0.0f;
		}
	    }
        
	}

    void
    decodeL1() throws MPADException
	{
	    int /*NCH*/			n_ch;
	    int /*SUBSAMPLE*/ 	part_subband;
	    int                         bits;

	    int                         bitcnt;
	    int                         tmp;
	    byte[][] allocation;
	    byte[][] scalefactor;
	    float[][][] fbuf;
	    byte[] alloc_ch0, alloc_ch1, scfactor_ch0, scfactor_ch1;

	    // Bit position at the start of the frame, used later to measure how many bits the audio
	    // data consumed.
	    bitcnt = au.in.getBitCount();

	    allocation = au.allocation[au.l1part];
	    scalefactor = au.scalefactor[au.l1part];
            fbuf = au.fbuffer[au.l1part];

	    // In joint stereo, modeExtension 0 gives 4 separately coded sub-bands and 3 gives 16;
	    // every other mode codes all 32 for each channel.
	    part_subband = 32;
	    if (au.header.mode == 1) /* joint stereo */
		part_subband = (au.header.modeExtension + 1) << 2;
	    n_ch = au.header.nchannels;
	    
	    if (au.noCRC == 0 && au.header.protectionBit == 0) {
		// count is the number of allocation bits: 32 x 4 = 128 for the first channel, plus 4 for
		// each separately coded sub-band of the second channel, e.g. 256 for plain stereo or 144
		// for joint stereo with 4 sub-bands.
		int count = 128 + (( part_subband * 4) * (n_ch - 1));
		
		if (au.in.getTail() < count) {
		    throw new MPADException(-3); // In sync err!
		}
		bits = au.crc.calcAndCheckCRCL1(au.in, au.header, count);
		if (bits != 0) {
		    throw new MPADException(-2); // CRC err
		}
	    }

/* 2/3.7.2.1 */
 	    alloc_ch0 = allocation[0];
	    alloc_ch1 = allocation[1];
	    scfactor_ch0 = scalefactor[0];
	    scfactor_ch1 = scalefactor[1];
 	    // Resetting both channels makes every sub-band that is left unread in this frame,
 	    // including the whole second channel of a mono frame, carry allocation 0 and scalefactor
 	    // 63 rather than values from an earlier frame.
 	    for(int i = 0; i < 32; i++) {
		alloc_ch0[i] = 0;
		alloc_ch1[i] = 0;
		scfactor_ch0[i] = 63; /* no signal */
		scfactor_ch1[i] = 63; /* no signal */
 	    }

	    alloc_ch0 = allocation[0];
	    alloc_ch1 = allocation[1];
	    if (n_ch > 1) {
		int i;
		// Allocations alternate ch0, ch1 per sub-band up to part_subband; above it, one 4-bit
		// value serves both channels.
		for(i = 0; i < part_subband; i++) {
		    alloc_ch0[i] = (byte)au.in.getBits(4);
		    alloc_ch1[i] = (byte)au.in.getBits(4);
		} 
		
		for(i = part_subband; i < 32; i++) {
		    alloc_ch1[i] = alloc_ch0[i] = (byte)au.in.getBits(4);
		}
	    } else { 
		for(int i = 0; i < 32; i++) {
		    alloc_ch0[i] = (byte)au.in.getBits(4);
		}
	    }

	    alloc_ch0 = allocation[0];
	    alloc_ch1 = allocation[1];
	    scfactor_ch0 = scalefactor[0];
	    scfactor_ch1 = scalefactor[1];
	    // Scalefactors are read only for allocated sub-bands, again alternating ch0 and ch1 per
	    // sub-band.
	    if (n_ch > 1) {
		for (int i = 0; i < 32; i++) {
		    if (alloc_ch0[i] != 0)
			scfactor_ch0[i] = (byte)au.in.getBits(6); /* 2/3.7.2.2 */
		    if (alloc_ch1[i] != 0)
			scfactor_ch1[i] = (byte)au.in.getBits(6); /* 2/3.7.2.2 */
    
		}
	    } else {
		for (int i = 0; i < 32; i++) {
		    if (alloc_ch0[i] != 0)
			scfactor_ch0[i] = (byte)au.in.getBits(6); /* 2/3.7.2.2 */
		}
	    }
	    // A negative tail means the reads ran past end, so the frame is truncated.
	    if (au.in.getTail() < 0) {
		throw new MPADException(-3);    // In sync err!
	    }
	    
	    for (int gr = 0; gr < 12; gr++) {
		float[][] fbuffer_gr = fbuf[gr];
		getSample(allocation, scalefactor, n_ch, part_subband, 
			  fbuffer_gr);
	    }

	    if (au.in.getTail() < 0) {
		throw new MPADException(-3); //  In sync err!
	    }
	
	    /* calculate ancillary info bitlen */
	    au.header.ancillaryLength = (au.header.bitsInFrame -(au.in.getBitCount() - bitcnt)) -
		au.header.headerBitlength; /* 2/3.6 */
	    // The ancillary length is the frame size minus the bits just consumed minus the header
	    // bits, so a negative value means the audio data ran into the next frame.
	    if (au.header.ancillaryLength < 0) {
		/* ancillary overlap onto next frame */
		throw new MPADException(-1);
	    }
	    
	    if(au.in.getTail() < 0) {
		throw new MPADException(-3);
	    }
	    
	    // Ancillary data longer than the remaining input only marks the frame as corrupted;
	    // decoding still continues.
	    if(au.header.ancillaryLength > au.in.getTail()) {
		mcData.mc.status = -1; // corrupted frame
	    }

	    // A new three-frame cycle starts, so ancillary storage restarts at bit 0.
	    if (0 == au.l1part) {
		nstore = 0;
	    } 
	    
	    // With the low two bits of requestId clear, no multichannel data is wanted and each frame
	    // is synthesized at once.
	    if ((mcData.mc.requestId & 3) == 0) {
		mcData.mc.status = 0;
		au.header.nsamples = 384;
		outSamples12(1);
		if (++au.l1part == 3) {
		    au.l1part = 0;
		}
	    } else {
			
		/* save MC data */
		tmp = au.header.ancillaryLength - 1;
		InStream in = au.in;
		// tmp is one less than the ancillary length. The copy runs only when the cycle is still
		// valid, the bits fit in bstore, and both the last source byte and the extra byte that
		// copyBits reads ahead lie inside the input buffer.
		if (tmp > 0 && nstore >= 0 &&
		    tmp < (bstore.length << 3) - nstore &&
		    in.getCurBytePtr() + ((in.getCurBitPos() + tmp) >> 3) + 1 <
		    in.getBuf().length) {
		    InStream.copyBits(bstore, 0, in.getBuf(), 
				      in.getCurBytePtr(), 
				      nstore, 
				      au.in.getCurBitPos(),
				      tmp);
		    nstore += tmp;
		} else {
		    nstore = -1;
		    // Returning here skips the l1part advance below, so the next frame is decoded into the
		    // same part.
		    if ((mcData.mc.requestId & 3) == 3) {
			// only MC data required but the frame has none
			mcData.mc.status = -1;
			return;
		    }
		}
		
		// After the third frame, a store of at least 16 bits is parsed by pointing au.in at
		// mcData.mcIn, which is initialised over bstore.
		if (2 == au.l1part && nstore > 15) {
                    InStream     inbak = au.in;
                    int storeBits = nstore;
                    mcData.mcIn.bitsInit(bstore, 0, (nstore + 7) >> 3);
                    au.in = mcData.mcIn;
		    for (int i = 0; i < n_ch; i++) {
			for (int j = 0; j < 32; j++) {
			    // Part 0 allocations that are zero are filled from part 1, or else from part 2, so
			    // a sub-band allocated in any frame of the cycle appears allocated in part 0.
			    if(au.allocation[0][i][j] == 0) {
				if (au.allocation[1][i][j] > 0) {
				    au.allocation[0][i][j] = au.allocation[1][i][j];
				} else if (au.allocation[2][i][j] > 0) {
				    au.allocation[0][i][j] = au.allocation[2][i][j];
				}
			    }
			}
		    }
		    mcData.mc.status = mcData.mcData(storeBits);
		    // au.in must be restored so the next frame is read from the real input rather than
		    // from bstore.
		    au.in = inbak;
		} else if (2 != au.l1part && nstore >= 0) {
		    mcData.mc.status = 1; // not enough data yet
		} else {
		    mcData.mc.status = -1;
		}
		// Completing the cycle yields 1152 samples, which are synthesized unless the low bits of
		// requestId are 3.
		if (3 == ++au.l1part) {
		    au.l1part = 0;
		    au.header.nsamples = 1152;
		    if ((mcData.mc.requestId & 3) != 3) {
			// check if all data required
			outSamples12(2);
		    }
		}
	    }
	}
  
/* ---------------------- layer I constructor ----------------------------*/
    Layer1(AudioData au, MultiChannel mc) {
        super(au, mc);
    }
}
