// Stand-in for the schema factory of play-services-fido's bundled protobuf runtime: it makes the
// schema (v0_2) of a message class.
package com.google.android.gms.internal.fido;

final class Z_2 {
  v0_2 a(Class messageType) {
    return new v0_2(messageType);
  }
}
