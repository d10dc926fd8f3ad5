// Stand-in for the "message or builder" interface of play-services-fido's bundled protobuf
// runtime; r3_2 only declares it.
package com.google.android.gms.internal.fido;

public interface j0_2 {
}
