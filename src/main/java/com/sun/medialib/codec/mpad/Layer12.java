package com.sun.medialib.codec.mpad;

class Layer12 extends Defines implements Tables {

    protected PolySynthesis poly = new PolySynthesis();
    protected AudioData         au;
    protected MultiChannel      mcData;

  /**
   * Parallel per-channel tables, rebuilt on each outSamples12 call: chMap gives the au.out index
   * and chMask gives the requestId bit that selects the channel.
   */
  private byte[]              chMap = new byte[12];
  private int[]               chMask = new int[12];

/**
 * outSamples12: common output routine For Layer I and II.
 *
 * performs polyphase synthesis of the buffered sub-band samples into
 * the output channels selected by mcData.mc.requestId.
 * fillsubband 2 outputs all three buffered parts, otherwise only the
 * current layer I part is output.
 */
    protected void
    outSamples12(int fillsubband)
	{
	    int gr, i;
	    float[] buf;
	    int startOffset;
	    int totch;

	    int sbOffset;
        
	    // Main channels plus the mcNCh multichannel channels; multilingual channels follow after
	    // index totch.
	    totch = au.header.nchannels + mcData.mc.mcNCh;
	
	    int index = 0;
	    // Table order is first channel, second channel, center, then surrounds or a second
	    // programme, then multilingual channels from au.out index 5; both second-programme entries
	    // share mask 32768.
	    chMask[index] = 4; chMap[index++] = 0;
	    if (au.header.nchannels == 2) {
		chMask[index] = 8; chMap[index++] = 1;
	    }
	    if (mcData.mc.center != 0) {
		chMask[index] = 16; chMap[index++] = 2;
	    }

	    if (mcData.mc.surround != 0) {
		chMask[index] = 32; chMap[index++] = 3;
		if (mcData.mc.surround == 2) {
		    chMask[index] = 64; chMap[index++] = 4;
		}
	    } else if (mcData.mc.secondProgr != 0) {
		chMask[index] = 32768; chMap[index++] = 3;
		chMask[index] = 32768; chMap[index++] = 4;
	    } 
	    for (i = 0; i < mcData.mc.mlNCh; 
		 i++) {
		chMask[index] = 256 << i;
		chMap[index++] = (byte)(5 + i);
	    }
        
	    if (fillsubband == 2) {
		for (int ch = 0; ch < totch; ch++) {
		    // Channels are filtered only when the low two bits of requestId are nonzero; otherwise
		    // every channel below totch is synthesized.
		    if((mcData.mc.requestId & 3) != 0 && 
		       (chMask[ch] & mcData.mc.requestId) == 0) {
			continue;
		    }
                    buf = au.out[chMap[ch]];

                    startOffset = au.outOffset[chMap[ch]];

		    for (gr = 0; gr < 3; gr++) {
			for (sbOffset = 0; sbOffset < 12; sbOffset++) {
                            // Each granule takes 32 output samples shifted right by quality; e.g.
                            // gr 1, sbOffset 2, quality 1 gives (32 x 14) >> 1 = 224 past
                            // startOffset.
                            int st = ((32 * (12 * gr + sbOffset)) >> au.quality) + startOffset;
                            System.arraycopy(au.fbuffer[gr][sbOffset][ch], 0, buf, st, 
				32);
	                    switch(au.quality){
	                       case 0: poly.kernel32(buf, st, ch); break;
	                       case 1: poly.kernel16(buf, st, ch ); break;
	                       case 2: poly.kernel8 (buf, st, ch); break;
                            }
			}
		    }
		}

		if (0 != mcData.nmlch) {
		    int mlSamplesPerFr = 1152 >> mcData.mlFs;
		    // Multilingual channels hold 36 >> mlFs granules, e.g. 18 when mlFs is 1, which are
		    // spread over the parts as fbuffer[gr / 12][gr % 12].
		    int mlGranules = 36 >> mcData.mlFs;
		    for(int ch = totch; ch < totch + mcData.mc.mlNCh; ch++) {
			// These channels are synthesized only when their mask bit is set in requestId,
			// whatever the low two bits are.
			if ((chMask[ch] & mcData.mc.requestId) == 0) {
			    continue;
			}
                        buf = au.out[chMap[ch]];
			for(gr = 0; gr < mlGranules; gr++) {
                          int offset = au.outOffset[chMap[ch]];
                          int st = (gr * 32) >> au.quality;
                          System.arraycopy(au.fbuffer[gr/12][gr%12][ch], 0, buf, st+offset, 32);
	                  switch(au.quality){
 	                     case 0: poly.kernel32(au.out[chMap[ch]], st+offset, ch); break;
	                     case 1: poly.kernel16(au.out[chMap[ch]], st+offset, ch); break;
	                     case 2: poly.kernel8 (au.out[chMap[ch]], st+offset, ch); break;
                          }
			}
		    }
		}
	    } else {
		int ch;

		// Single-part output synthesizes the 12 granules of the current l1part for each channel
		// into au.out[ch] directly, without the channel map or the mask filter.
		for (ch = 0; ch < totch; ch++) {
		    buf = au.out[ch];
		    for(gr = 0; gr < 12; gr++) {
			int offset = au.outOffset[ch];
	                int st = (gr * 32) >> au.quality;
                        System.arraycopy(au.fbuffer[au.l1part][gr][ch], 0, buf, offset+st, 32);
			switch(au.quality){
			   case 0: poly.kernel32(au.out[ch] , offset+st, ch); break;
 			   case 1: poly.kernel16(au.out[ch] , offset+st, ch); break;
			   case 2: poly.kernel8 (au.out[ch], offset+st, ch); break;
			}
		    }
		}   	
	    } 	
	}
  
/* ---------------------- layer I/II constructor -------------------------*/
    Layer12(AudioData au, MultiChannel mcData) {
        this.au = au;
        this.mcData = mcData;
    }
}
