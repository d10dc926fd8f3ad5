// Stand-in for the entry set of play-services-fido's bundled immutable sorted map (u9_2), which it
// holds as w; q9_2 lists its entries.
package com.google.android.gms.internal.fido;

final class s9_2 {
  final u9_2 w;

  s9_2(u9_2 map) {
    this.w = map;
  }
}
