/*
 * Hands out single-bit int flags from its own static counter, in order 1, 2, 4, 8 and so on.
 */
package app.bitmask;

public abstract class BitFlagAllocator {
    private static int nextBit;

    public static final int nextFlag() {
        return allocateFlag();
    }

    private static final int allocateFlag() {
        int n = nextBit++;
        return 1 << n;
    }
}
