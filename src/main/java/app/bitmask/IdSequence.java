/*
 * Returns sequential int ids from a static counter, so the first call yields 1, the next 2, and so
 * on.
 */
package app.bitmask;

public abstract class IdSequence {
    private static int counter = 1;

    public static final int nextId() {
        return allocateId();
    }

    private static final int allocateId() {
        return counter++;
    }
}
