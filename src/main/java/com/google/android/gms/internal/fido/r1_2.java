/*
 * Empty final class with no members or behaviour of its own.
 */
package com.google.android.gms.internal.fido;

public final class r1_2 {}
