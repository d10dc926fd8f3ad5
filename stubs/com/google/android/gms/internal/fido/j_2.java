// Stand-in for the immutable byte string of play-services-fido's bundled protobuf runtime: it
// holds a copy of its bytes, D() gives them back, and equal bytes make equal strings.
package com.google.android.gms.internal.fido;

import java.util.Arrays;

public final class j_2 {
  private final byte[] bytes;

  public j_2(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public byte[] D() {
    return this.bytes.clone();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof j_2 && Arrays.equals(this.bytes, ((j_2) obj).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.bytes);
  }
}
