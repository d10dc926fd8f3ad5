/*
 * The byte and byte-array methods return qc_2 for chaining, and d yields an oc_2.
 */
package com.google.android.gms.internal.fido;

public interface qc_2 {
  qc_2 b(byte b);

  qc_2 a(byte[] bytes);

  oc_2 d();
}
