package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The arithmetic decoder under LZMA. Probabilities are 11-bit values (0..2048) of a bit being 0;
 * each decoded bit moves its probability 1/32 of the way towards what was seen. The range is kept
 * at 2^24 or above by shifting in one input byte whenever it drops below.
 */
class RangeDecoder {
    static final int TOP_VALUE = 1 << 24;
    static final int NUM_BIT_MODEL_TOTAL_BITS = 11;
    static final int BIT_MODEL_TOTAL = 1 << NUM_BIT_MODEL_TOTAL_BITS;
    static final int NUM_MOVE_BITS = 5;

    /**
     * Range and code are unsigned 32-bit values held in ints.
     */
    int range;
    int code;

    InputStream stream;

    void setInput(InputStream stream) {
        this.stream = stream;
    }

    void releaseInput() {
        stream = null;
    }

    /**
     * Reads the first five bytes of the stream; the first of them is always 0 in a valid stream.
     */
    void initCode() throws IOException {
        code = 0;
        // -1 is 0xFFFFFFFF, the full unsigned range.
        range = -1;
        for (int i = 0; i < 5; i++) {
            // Five bytes go into a 32-bit int, so the first byte is shifted out entirely.
            code = (code << 8) | readByte();
        }
    }

    private int readByte() throws IOException {
        int b = stream.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Every probability starts at one half, 1024 of 2048.
     */
    static void initProbs(short[] probs) {
        for (int i = 0; i < probs.length; i++) {
            probs[i] = (short) (BIT_MODEL_TOTAL >>> 1);
        }
    }

    int decodeBit(short[] probs, int index) throws IOException {
        int prob = probs[index];
        // Range 0xFFFFFFFF and prob 1024 give bound 0x1FFFFF * 1024 = 0x7FFFFC00, about half the
        // range.
        int bound = (range >>> NUM_BIT_MODEL_TOTAL_BITS) * prob;
        int bit;
        // Unsigned compare: flipping the sign bit of both sides keeps their order.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            // A 0 moves prob 1024 to 1024 + 1024 / 32 = 1056. A 1 moves it to 1024 - 32 = 992.
            probs[index] = (short) (prob + ((BIT_MODEL_TOTAL - prob) >>> NUM_MOVE_BITS));
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> NUM_MOVE_BITS));
            bit = 1;
        }
        if ((range & 0xFF000000) == 0) {
            code = (code << 8) | readByte();
            range <<= 8;
        }
        return bit;
    }

    /**
     * Reads numBits bits of even probability, most significant first.
     */
    int decodeDirect(int numBits) throws IOException {
        int result = 0;
        for (int i = numBits; i != 0; i--) {
            range >>>= 1;
            // code is below twice the halved range, so after one subtraction a negative value
            // means the bit is 0 and the subtraction is undone.
            int bit = 1;
            // The code is below twice the halved range, so one subtraction decides the bit.
            code -= range;
            if (code < 0) {
                code += range;
                bit = 0;
            }
            result = (result << 1) | bit;
            if ((range & 0xFF000000) == 0) {
                code = (code << 8) | readByte();
                range <<= 8;
            }
        }
        return result;
    }
}
