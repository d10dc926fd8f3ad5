/*
 * Abstract n8_2 whose toString always returns the fixed text that the constructor stores in a.
 */
package com.google.android.gms.internal.fido;

abstract class q8_2
        extends n8_2 {
    private final String a;


    q8_2(String description) {
        this.a = "CharMatcher.none()";
    }

    public final String toString() {
        return this.a;
    }
}
