package com.google.android.gms.internal.fido;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps track of the {@link v0_2} used for each message type. The instance is a singleton.
 */
final class r0_2 {
  private static final r0_2 c = new r0_2();
  private final ConcurrentMap b = new ConcurrentHashMap();
  private final Z_2 a = new Z_2();

  private r0_2() {}

  static r0_2 a() {
    return c;
  }

  /** Create a new {@link v0_2} using {@link Z_2 factory}. */
  private v0_2 c(Class messageType) {
    ConcurrentMap cache = this.b;
    v0_2 ret = a.a(messageType);
    v0_2 old = (v0_2) cache.putIfAbsent(messageType, ret);
    return old != null ? old : ret;
  }

  final v0_2 b(Class messageType) {
    v0_2 schema = (v0_2) this.b.get(messageType);
    if (schema == null) return this.c(messageType);
    return schema;
  }
}
