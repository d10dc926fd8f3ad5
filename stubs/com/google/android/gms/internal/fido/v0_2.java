// Stand-in for the message schema of play-services-fido's bundled protobuf runtime: the schema of
// one message class, as r0_2 caches them.
package com.google.android.gms.internal.fido;

final class v0_2 {
  private final Class messageType;

  v0_2(Class messageType) {
    this.messageType = messageType;
  }
}
