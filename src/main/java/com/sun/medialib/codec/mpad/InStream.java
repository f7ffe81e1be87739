package com.sun.medialib.codec.mpad;

/**
 * Bit reader over a byte array. word holds the next unread bits left-aligned at bit 31, and bits
 * counts how many of them are valid; reads refill two bytes at a time once 16 or fewer remain, so
 * bits stays between 17 and 32 after each read.
 */
class InStream {
    private int         word;
    private int         bits;
    private byte[]      buf;
    private int         buf_i;
    private int         start;      
    private int         end;

    byte[]  getBuf()       { return buf;         }

    int getStart() { return start; }

    int getEnd() { return end; }

    void
    flushBits(int nbits)
    {
	bits -= nbits;
	// The refill must happen after subtracting, so the new bytes land just below the remaining
	// valid bits. Example: bits 20, flushing 6 leaves 14, and the bytes go in at shifts 10 and 2.
	if (bits <= 16) {
	    word <<= nbits;
	    word |= ((buf[buf_i++]) & 0xff) << (24 - bits);
	    word |= ((buf[buf_i++]) & 0xff) << (16 - bits);
	    bits += 16;
	} else {
	    word <<= nbits;
	}
    }

    // assume buf_i points at the unread buffer
    void
    refreshBits()
    {
	// Rebuilds word from the last four bytes consumed, then shifts out the ones already read. This
	// needs buf_i >= 4 and bits to be current.
	word = (((buf[buf_i-4]) & 0xff) << 24) | 
	    (((buf[buf_i-3]) & 0xff) << 16) | 
	    (((buf[buf_i-2]) & 0xff) << 8) | 
	    ((buf[buf_i-1]) & 0xff);
	word <<= (32 - bits);
    }
    
    int
    showBits(int nbits)
    {
	return word >>> (32-nbits);
    }

    void
    alignBitPos()
    {
	// Drops the bits up to the next byte boundary. This works because a refill always adds a whole
	// number of bytes, so the bit count to discard is bits mod 8.
	flushBits(bits & 0x07);
    }

    int getBitCount()
	{
	    // Bits consumed since start: the bytes fetched, minus the bits still buffered in word.
	    return ((((buf_i - start) << 3) - bits));
	}

    // number of bits left in the stream
    // assume buf_i points at the unread buffer
    int
    getTail()
	{
	    // Can go negative. The reader never checks end, so callers compare this value against 0 to
	    // detect reading past the frame.
	    return ((end - buf_i) << 3) + bits;
	}

    int
    getBitPtr()
	{
	    return buf_i - (bits >> 3);	
	}
    int
    getCurBytePtr()
	{
	    // Byte holding the next unread bit. The rounding up counts a partly consumed byte as
	    // current.
	    return buf_i - ((bits + 7) >> 3);	
	}
    int
    getCurBitPos() {
	return (32 - bits) & 0x07;
    }

    void
    bitsInit(byte[] buf, int offset, int len)
	{
	    this.buf = buf;
	    buf_i = offset;
	    start = offset;
	    end = offset + len;
	    bits = 0;
	    word = 0;
	    // Two empty flushes fill word with the first four bytes and leave bits at 32, so the
	    // buffer needs at least four bytes from offset.
	    flushBits(0);
	    flushBits(0);
	}

    /**
     * bitlen must be between 1 and 16. A 0 would shift by 32, which Java treats as a shift by 0
     * and so returns all of word; more than 16 may outrun the two-byte refill.
     */
    int getBits(int /*BITS*/ bitlen)
	{
	    int /*DWORD*/	bitstream;

	    bitstream = word >>> (32 - bitlen);
	    bits -= bitlen;
	    if ((bits) <= 16) {
		word <<= bitlen;
		word |= ((buf[buf_i++]) & 0xff) << (24 - bits);
		word |= ((buf[buf_i++]) & 0xff) << (16 - bits);
		bits += 16;
	    } else {
		word <<= bitlen;
	    }
	    return bitstream;
	}
    
    // duplicate InStream contents
    static void
    dupInStream(InStream dst, InStream src)
    {
	dst.word = src.word;
	dst.bits = src.bits;
	dst.buf = src.buf;
	dst.buf_i = src.buf_i;
	dst.start = src.start;
	dst.end = src.end;
    }
    
    int get1bit2msb()
    {
	int /*DWORD*/	bitstream;

	// Returns the whole word before the shift, so only its most significant bit is the bit being
	// read.
	bitstream = word;
	if ((--bits) <= 16) {
	    word <<= 1;
	    word |= ((buf[buf_i++]) & 0xff) << (24 - bits);
	    word |= ((buf[buf_i++]) & 0xff) << (16 - bits);
	    bits += 16;
	} else {
	    word <<= 1;
	}
	return bitstream;
    }

    int get16bit2msb()
    {
	int /*DWORD*/	bitstream;

	bitstream = word;
	// No refill check is made here. The caller must know that bits is exactly 16 or more, or the
	// shifts of 40 - bits and 32 - bits will misplace the bytes.
	word <<= 16;
	word |= ((buf[buf_i++]) & 0xff) << (40 - bits);
	word |= ((buf[buf_i++]) & 0xff) << (32 - bits);
	return bitstream;
    }
    
    void jumpBuf(int offset)
	{
	    // offset is taken relative to the current read position. Adding the 32 - bits already
	    // consumed from word, and stepping back the 4 bytes it holds, gives a position counted
	    // from the byte where word starts.
	    int	bitoffset = offset + (32 - bits);
	    buf_i -= 4;
	    buf_i += bitoffset >> 3;
	    bitoffset &= 0x07;
	    bits = 0;
	    word = 0;
	    flushBits(0);
	    flushBits(bitoffset);
	}

    // copy n bits from src to dst
    static void
    copyBits(byte[] dst, int dst_offset, byte[] src, 
	     int src_offset, int dst_start, int src_start, int nbits)
	{
	    int	n_src, n_dst; // current byte position in src and dst
		
	    if (nbits <= 0) return;

	    n_dst = dst_offset + (dst_start >> 3);
	    n_src = src_offset + (src_start >> 3);
	    dst_start = dst_start & 0x07;
	    src_start = src_start & 0x07;
		
	    // Fills the rest of a partly written dst byte first, so the loops below only ever write
	    // whole bytes.
	    if (dst_start != 0) {
		// keep the leading dst_start bits of dst, fill the rest from src
		dst[n_dst] = (byte)((((((src[n_src] & 0xff) << src_start) |
				       ((src[n_src+1] & 0xff) >> (8 - src_start))) & 0xff) >> dst_start) |
				    (((dst[n_dst] & 0xff) >> (8 - dst_start)) << (8 - dst_start)));
		nbits -= (8 - dst_start);
		n_dst++;
		if (src_start < dst_start) {
		    src_start += (8 - dst_start);
		} else {
		    src_start = (src_start + (8 - dst_start)) & 0x07;
		    n_src++;
		}
	    }
	    
	    if (src_start == 0) {
		// Copies (nbits >> 3) + 1 bytes, which may go up to one byte past nbits. The shifted loop
		// also reads src one byte further, so both arrays need that slack.
		for(int i = 0; i <= (nbits >> 3); i++) {
		    dst[n_dst+i] = src[n_src+i];
		}
	    } else {
		for(int i = 0; i <= (nbits >> 3); i++) {
		    dst[n_dst+i] = (byte)((((src[n_src+i] & 0xff) << src_start) |
					   ((src[n_src+i+1] & 0xff) >> (8 - src_start))));
		}
	    }
	}

  /**
   * Read n elements of bitlen bits each from the input stream and store
   * them in 'dst', one element per byte; zeros are stored when bitlen is 0.
   * @param dst the array to store the data in.
   * @param offset the offset in the array to store the data in.
   * @param bitlen the number of bits in each element.
   * @param n the number of elements to store.
   */
    void readByteArray(byte[] dst, 
                       int offset,
                       int /*BITS */ bitlen,
                       int n)
	{
	    if (bitlen == 0) {
		for(int i = 0; i < n; offset++, i++ ) {
		    dst[offset] = 0;
		}
	    } else {
		for (int i = 0; i < n; i++, offset ++) {
		    dst[offset] = (byte)getBits(bitlen);
		}
	    }
	}

    void readShortArray(short[] dst, int offset, 
                        int /*BITS */ bitlen, int n)
	{
	    if (bitlen == 0) {
		for(int i = 0; i < n; offset++, i++ ) {
		    dst[offset] = 0;
		}
	    } else {
		for (int i = 0; i < n; i++, offset ++) {
		    dst[offset] = (short)getBits(bitlen);
		}
	    }
	}

}
