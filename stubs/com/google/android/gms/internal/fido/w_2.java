// Stand-in for the extension registry of play-services-fido's bundled protobuf runtime, which a
// parser (q0_2) takes; the project only passes it on.
package com.google.android.gms.internal.fido;

public class w_2 {
}
