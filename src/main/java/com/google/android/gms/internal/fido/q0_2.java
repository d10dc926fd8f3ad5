/*
 * Builds an object from an n_2 or an InputStream plus a w_2; errors raise T_2.
 */
package com.google.android.gms.internal.fido;

import java.io.InputStream;

public interface q0_2 {
  Object a(n_2 data, w_2 extensionRegistry) throws T_2;

  Object b(InputStream input, w_2 extensionRegistry) throws T_2;
}
