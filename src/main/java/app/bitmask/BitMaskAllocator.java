/*
 * Hands out single-bit int masks, in order 1, 2, 4 and so on, using a counter separate from
 * BitFlagAllocator's.
 */
package app.bitmask;

public abstract class BitMaskAllocator {
    private static int nextBit;

    public static final int nextBitMask() {
        return allocateBit();
    }

    private static final int allocateBit() {
        int n = nextBit++;
        return 1 << n;
    }
}
