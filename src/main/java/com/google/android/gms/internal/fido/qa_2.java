/*
 * Fallback sa_2 for an unknown location: placeholder class and method names, zero from c and null
 * from d.
 */
package com.google.android.gms.internal.fido;

final class qa_2 extends sa_2 {
    @Override
    public final String a() {
        return "<unknown class>";
    }

    @Override
    public final String b() {
        return "<unknown method>";
    }

    @Override
    public final int c() {
        return 0;
    }

    @Override
    public final String d() {
        return null;
    }
}
