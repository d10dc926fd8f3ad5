/*
 * Exposes one no-argument method that returns a qc_2 to its callers.
 */
package com.google.android.gms.internal.fido;

public interface pc_2 {
  qc_2 a();
}
