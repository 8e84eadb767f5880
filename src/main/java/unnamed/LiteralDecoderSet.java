package unnamed;

/**
 * The set of literal coders: one per context, chosen by the low lp bits of the position and the
 * high lc bits of the previous byte. For lc 3, lp 0 there are 8 coders.
 */
class LiteralDecoderSet {
    LiteralDecoder[] coders;
    int numPrevBits = -1;
    int numPosBits = -1;
    int posMask;

    /**
     * The decoder is not kept; the coders need nothing from it.
     */
    LiteralDecoderSet(LzmaDecoder decoder) {
    }

    /**
     * The coders are only rebuilt when lp or lc change.
     */
    void setup(int numPosBits, int numPrevBits) {
        // The coders are kept when lc and lp are unchanged. Their probabilities are only cleared
        // by reset.
        if (coders != null && this.numPrevBits == numPrevBits && this.numPosBits == numPosBits) {
            return;
        }
        this.numPosBits = numPosBits;
        this.posMask = (1 << numPosBits) - 1;
        this.numPrevBits = numPrevBits;
        int numStates = 1 << (numPrevBits + numPosBits);
        coders = new LiteralDecoder[numStates];
        for (int i = 0; i < numStates; i++) {
            coders[i] = new LiteralDecoder(this);
        }
    }

    void reset() {
        for (int i = 0; i < coders.length; i++) {
            coders[i].reset();
        }
    }

    LiteralDecoder getCoder(int pos, byte prevByte) {
        // With lc 3 and lp 0, posMask is 0, so a previous byte 0xE5 picks coder 0xE5 >>> 5 = 7.
        return coders[((pos & posMask) << numPrevBits) + ((prevByte & 0xFF) >>> (8 - numPrevBits))];
    }
}
