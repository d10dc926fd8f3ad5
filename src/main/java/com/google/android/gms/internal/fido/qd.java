/*
 * Callable, built from an Object, whose call always returns null.
 */
package com.google.android.gms.internal.fido;

import java.util.concurrent.Callable;

final class qd implements Callable {
  qd(Object thrown) {
  }

  @Override
  public final Object call() {
    return null;
  }
}
