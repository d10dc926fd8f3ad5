/*
 * Abstract base that exposes, through protected a(), a fixed string set at construction.
 */
package com.google.android.gms.internal.fido;

public abstract class r5_2 {
    private final String a;

    protected r5_2(final String valueOrDefaultOrNull) {
        this.a = "tiktok_systrace";
    }

    protected final String a() {
        return this.a;
    }
}
