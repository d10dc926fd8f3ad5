/*
 * Singleton K_2 that accepts an int exactly when re.c returns a non-null value for it.
 */
package com.google.android.gms.internal.fido;

final class qe implements K_2 {
    static final K_2 a;

    static {
        a = new qe();
    }

    private qe() {
    }

    @Override
    public final boolean a(final int n) {
        return re.c(n) != null;
    }
}
