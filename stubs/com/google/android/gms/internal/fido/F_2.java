// Stand-in for the message builder base of play-services-fido's bundled protobuf runtime: a
// builder starts from its message type's default instance, which it holds.
package com.google.android.gms.internal.fido;

public abstract class F_2 {
  protected final Object defaultInstance;

  protected F_2(Object defaultInstance) {
    this.defaultInstance = defaultInstance;
  }
}
