/*
 * Decodes LZMA match lengths from the range coder. A first binary choice selects the low coder,
 * and a second one selects mid or high. Low and mid coders exist once per position state, and
 * growCoders must allocate them before init and decode use them.
 */
package unnamed;

import java.io.IOException;

class LenDecoder {
    short[] choice;
    BitTreeDecoder[] lowCoders;
    BitTreeDecoder[] midCoders;
    BitTreeDecoder highCoder;

    int coderCount;

    private final LzmaDecoder decoder;

    LenDecoder(LzmaDecoder decoder) {
        this.decoder = decoder;
        choice = new short[2];
        lowCoders = new BitTreeDecoder[16];
        midCoders = new BitTreeDecoder[16];
        highCoder = new BitTreeDecoder(8);
        coderCount = 0;
    }

    /**
     * Only ever adds coders; the 16-slot arrays cover the largest 1 << pb that LzmaDecoder
     * accepts, which is 16.
     */
    public void growCoders(int coderCount) {
        while (this.coderCount < coderCount) {
            lowCoders[this.coderCount] = new BitTreeDecoder(3);
            midCoders[this.coderCount] = new BitTreeDecoder(3);
            this.coderCount++;
        }
    }

    public void init() {
        RangeDecoder.initProbs(choice);
        for (int posState = 0; posState < coderCount; posState++) {
            lowCoders[posState].reset();
            midCoders[posState].reset();
        }
        highCoder.reset();
    }

    /**
     * The result is 0–7 from the low coder, 8 plus the mid value, or 16 plus the high value. For
     * example, choice bits 1 then 0 and a mid value of 5 give 13, which LzmaDecoder turns into a
     * match length of 15. posState must be below coderCount.
     */
    public int decode(RangeDecoder rangeDecoder, int posState) throws IOException {
        if (rangeDecoder.decodeBit(choice, 0) == 0) {
            return lowCoders[posState].decode(rangeDecoder);
        }
        int symbol = 8;
        if (rangeDecoder.decodeBit(choice, 1) == 0) {
            symbol += midCoders[posState].decode(rangeDecoder);
        } else {
            symbol += 8 + highCoder.decode(rangeDecoder);
        }
        return symbol;
    }
}
