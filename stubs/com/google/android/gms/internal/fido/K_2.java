// Stand-in for the enum verifier of play-services-fido's bundled protobuf runtime: whether a wire
// number names a value of an enum.
package com.google.android.gms.internal.fido;

public interface K_2 {
  boolean a(int number);
}
