package com.sun.medialib.codec.mpad;

/**
 * The frame CRC of ISO 11172-3 (2.4.3.1): CRC-16 with the generator 0x8005, starting from all
 * ones, over the header bits after the protection bit and the protected side information.
 */
class CRC {

    private final InStream bits = new InStream();

    private static int update(int crc, int value, int nbits) {
        for (int i = nbits - 1; i >= 0; i--) {
            // Bits go in most significant first; the top CRC bit xor the input bit decides whether
            // the generator is applied.
            boolean carry = (((crc >> 15) ^ (value >> i)) & 1) != 0;
            crc = (crc << 1) & 0xffff;
            if (carry) {
                crc ^= 0x8005;
            }
        }
        return crc;
    }

    /**
     * Reads count bits of side information from where in stands, without moving it, and returns
     * 0 when the CRC of header and side information is the one the frame carries.
     */
    int calcAndCheckCRCL1(InStream in, Header header, int count) {
        InStream.dupInStream(bits, in);
        int crc = update(0xffff, header.crcBits, 16);
        // Read in chunks of at most 16 bits: a count of 40 gives 16, 16, then 8.
        for (; count > 16; count -= 16) {
            crc = update(crc, bits.getBits(16), 16);
        }
        crc = update(crc, bits.getBits(count), count);
        return crc ^ header.crcWord;
    }
}
