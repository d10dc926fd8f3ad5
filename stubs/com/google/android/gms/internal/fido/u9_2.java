// Stand-in for the immutable sorted map of play-services-fido's bundled copy of Guava: its keys in
// order (o().y), its values in the same order (p()) and its size. Guava's ImmutableSortedMap does
// the work.
package com.google.android.gms.internal.fido;

import com.google.common.collect.ImmutableSortedMap;

import java.util.List;

final class u9_2 {
  private final ImmutableSortedMap map;

  u9_2(ImmutableSortedMap map) {
    this.map = map;
  }

  Keys o() {
    return new Keys(this.map.keySet().asList());
  }

  List p() {
    return this.map.values().asList();
  }

  int size() {
    return this.map.size();
  }

  /** The sorted key set; y lists its keys in order. */
  static final class Keys {
    final List y;

    Keys(List y) {
      this.y = y;
    }
  }
}
