/*
 * Callback pair: a receives a p4_2 result and b receives a failure Throwable.
 */
package com.google.android.gms.internal.fido;

public interface q4_2 {
  void a(p4_2 result);

  void b(Throwable failure);
}
