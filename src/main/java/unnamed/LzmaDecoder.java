/*
 * Decompresses an LZMA stream. setDecoderProperties must run first: it reads the 5-byte header and
 * sizes the literal coders, the per-position length coders and the output window. decode then
 * resets every probability model and loops. Each step reads from the range decoder either a
 * literal byte, a new match or a repeated match, and writes bytes through the window to the output
 * stream. The state value and the four most recent distances, rep0 to rep3, choose which
 * probability slots each bit uses.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LzmaDecoder {
    OutWindow window = new OutWindow();
    RangeDecoder rangeDecoder = new RangeDecoder();

    /**
     * Indexed by (state << 4) + posState, so 12 states times 16 position states give 192 slots;
     * the 12-entry arrays are indexed by state alone.
     */
    short[] isMatch = new short[192];
    short[] isRep = new short[12];
    short[] isRepG0 = new short[12];
    short[] isRepG1 = new short[12];
    short[] isRepG2 = new short[12];
    short[] isRep0Long = new short[192];

    BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
    /**
     * Reverse-coded bit probabilities for distance slots 4 to 13, each addressed from its slot's
     * base distance.
     */
    short[] posDecoders = new short[114];
    BitTreeDecoder alignDecoder = new BitTreeDecoder(4);

    LenDecoder lenDecoder = new LenDecoder(this);
    LenDecoder repLenDecoder = new LenDecoder(this);

    LiteralDecoderSet literalDecoder = new LiteralDecoderSet(this);

    int propDictSize = -1;
    int dictSize = -1;

    int posMask;

    public LzmaDecoder() {
        for (int i = 0; i < 4; i++) {
            posSlotDecoders[i] = new BitTreeDecoder(6);
        }
    }

    /**
     * Negative sizes are refused, which is what a header with the top bit of its last size byte
     * set produces. The window is resized only when the size changes, and it is never smaller than
     * 4096 bytes.
     */
    boolean setDictSize(int dictSize) {
        if (dictSize < 0) {
            return false;
        }
        if (this.propDictSize != dictSize) {
            this.propDictSize = dictSize;
            this.dictSize = Math.max(this.propDictSize, 1);
            this.window.setSize(Math.max(this.dictSize, 1 << 12));
        }
        return true;
    }

    /**
     * numPosStates is also the number of length coders each LenDecoder needs; pb 2 gives 4 states
     * and posMask 3.
     */
    boolean setLcLpPb(int lc, int lp, int pb) {
        if (lc > 8 || lp > 4 || pb > 4) {
            return false;
        }
        this.literalDecoder.setup(lp, lc);
        int numPosStates = 1 << pb;
        this.lenDecoder.growCoders(numPosStates);
        this.repLenDecoder.growCoders(numPosStates);
        this.posMask = numPosStates - 1;
        return true;
    }

    void init() throws IOException {
        window.reset(false);
        RangeDecoder.initProbs(isMatch);
        RangeDecoder.initProbs(isRep0Long);
        RangeDecoder.initProbs(isRep);
        RangeDecoder.initProbs(isRepG0);
        RangeDecoder.initProbs(isRepG1);
        RangeDecoder.initProbs(isRepG2);
        RangeDecoder.initProbs(posDecoders);

        literalDecoder.reset();
        for (int i = 0; i < 4; i++) {
            posSlotDecoders[i].reset();
        }

        lenDecoder.init();
        repLenDecoder.init();
        alignDecoder.reset();
        rangeDecoder.initCode();
    }

    /**
     * A negative outSize means the length is unknown, so decoding runs until the end marker.
     * Returns false on an out-of-range distance or a malformed marker.
     */
    public boolean decode(InputStream inStream, OutputStream outStream, long outSize) throws IOException {
        rangeDecoder.setInput(inStream);
        window.setOutput(outStream);
        init();

        int state = initialState();
        int rep0 = 0;
        int rep1 = 0;
        int rep2 = 0;
        int rep3 = 0;

        long nowPos = 0;
        byte prevByte = 0;
        while (outSize < 0 || nowPos < outSize) {

            int posState = ((int)nowPos & posMask);

            if (rangeDecoder.decodeBit(isMatch, (state << 4) + posState) == 0) {
                LiteralDecoder coder = literalDecoder.getCoder((int) nowPos, prevByte);
                // After a match-type state (7 or more), the literal is decoded against the byte at
                // distance rep0.
                if (!isLiteralState(state)) {
                    prevByte = coder.decodeMatched(rangeDecoder, window.peekByte(rep0));
                } else {
                    prevByte = coder.decode(rangeDecoder);
                }
                window.putByte(prevByte);
                state = updateLiteralState(state);
                nowPos++;
            } else {
                int len;
                // A 0 bit at isRepG0 followed by a 0 bit at isRep0Long is a short rep that copies
                // one byte from rep0. Otherwise the chosen older distance moves to rep0, and the
                // distances it passed each shift down one place.
                if (rangeDecoder.decodeBit(isRep, state) == 1) {
                    len = 0;
                    if (rangeDecoder.decodeBit(isRepG0, state) == 0) {
                        if (rangeDecoder.decodeBit(isRep0Long, (state << 4) + posState) == 0) {
                            state = updateShortRepState(state);
                            len = 1;
                        }
                    } else {
                        int distance;
                        if (rangeDecoder.decodeBit(isRepG1, state) == 0) {
                            distance = rep1;
                        } else {
                            if (rangeDecoder.decodeBit(isRepG2, state) == 0) {
                                distance = rep2;
                            } else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }

                    // len still being 0 means this is not a short rep, so a full length is read.
                    if (len == 0) {
                        len = repLenDecoder.decode(rangeDecoder, posState) + 2;
                        state = updateRepState(state);
                    }
                } else {
                    // A new match pushes the distance history down before rep0 is replaced.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;

                    len = 2 + lenDecoder.decode(rangeDecoder, posState);
                    state = updateMatchState(state);
                    // The length picks one of four slot coders: one each for lengths 2, 3 and 4,
                    // and one for 5 or more.
                    int posSlot = posSlotDecoders[getLenToPosState(len)].decode(rangeDecoder);
                    if (posSlot >= 4) {
                        int numDirectBits = (posSlot >> 1) - 1;
                        // The slot gives the top two bits and the extra-bit count of the distance.
                        // For example, slot 9 has 3 extra bits and base (2|1) << 3 = 24, covering
                        // distances 24–31; those bits are reverse-decoded from posDecoders
                        // starting at 24 - 9 - 1 = 14.
                        rep0 = ((2 | (posSlot & 1)) << numDirectBits);
                        if (posSlot < 14) {
                            rep0 += BitTreeDecoder.decodeReverseAt(posDecoders,
                                    rep0 - posSlot - 1, rangeDecoder, numDirectBits);
                        } else {
                            // Large slots read the high extra bits directly and only the low 4
                            // through the align coder.
                            rep0 += (rangeDecoder.decodeDirect(numDirectBits - 4)
                                    << 4);
                            rep0 += alignDecoder.decodeReverse(rangeDecoder);
                            if (rep0 < 0) {
                                // An all-ones distance is the end marker, so the loop exits and
                                // the output is flushed; any other negative value makes decode
                                // return false.
                                if (rep0 == -1) {
                                    break;
                                }
                                return false;
                            }
                        }
                    } else {
                        rep0 = posSlot;
                    }
                }
                // rep0 is zero-based, where 0 is the previous byte, so it must be below both the
                // bytes written and the dictionary size.
                if (rep0 >= nowPos || rep0 >= dictSize) {
                    return false;
                }
                window.copyMatch(rep0, len);
                nowPos += len;
                // The last byte written becomes the context for the next literal.
                prevByte = window.peekByte(0);
            }
        }
        window.flush();
        window.close();
        rangeDecoder.releaseInput();
        return true;
    }

    public boolean setDecoderProperties(byte[] properties) {
        if (properties.length < 5) {
            return false;
        }
        // For example, 93 gives lc 3, lp 0 and pb 2: 93 % 9 = 3, 93 / 9 = 10, 10 % 5 = 0 and 10 /
        // 5 = 2.
        int val = properties[0] & 0xFF;
        int lc = val % 9;
        int remainder = val / 9;
        int lp = remainder % 5;
        int pb = remainder / 5;
        int dictionarySize = 0;
        // The dictionary size is little-endian in bytes 1–4, so bytes 0, 0, 1, 0 give 65536.
        for (int i = 0; i < 4; i++) {
            dictionarySize += (properties[1 + i] & 0xFF) << (i * 8);
        }
        if (!setLcLpPb(lc, lp, pb)) {
            return false;
        }
        return setDictSize(dictionarySize);
    }

    // State machine transitions of the decoder
    private static final int initialState() {
        return 0;
    }

    /**
     * States 0–6 follow a literal-type step and 7–11 a match-type step. After a literal, states
     * 0–3 become 0, 4–9 drop by 3 and 10–11 drop by 6; for example, 10 becomes 4.
     */
    private static final int updateLiteralState(int state) {
        if (state < 4) {
            return 0;
        }
        if (state < 10) {
            return state - 3;
        }
        return state - 6;
    }

    private static final int updateMatchState(int state) {
        return state < 7 ? 7 : 10;
    }

    private static final int updateRepState(int state) {
        return state < 7 ? 8 : 11;
    }

    private static final int updateShortRepState(int state) {
        return state < 7 ? 9 : 11;
    }

    /**
     * Below 7, decode reads a plain literal rather than a matched one.
     */
    private static final boolean isLiteralState(int state) {
        return state < 7;
    }

    /**
     * Length 2 maps to 0, 3 to 1, 4 to 2 and anything longer to 3.
     */
    private static final int getLenToPosState(int len) {
        len -= 2;
        if (len < 4) {
            return len;
        }
        return 3;
    }
}
