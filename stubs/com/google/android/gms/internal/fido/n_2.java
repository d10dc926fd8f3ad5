// Stand-in for the byte string input of play-services-fido's bundled protobuf runtime, which a
// parser (q0_2) reads; the project only passes it on.
package com.google.android.gms.internal.fido;

public abstract class n_2 {
}
