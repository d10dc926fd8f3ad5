// Stand-in for the callable helpers of Google's shaded futures library (bundled in
// play-services-fido): a callable that returns the value it is given. Guava's Callables does
// the work.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.Callables;

import java.util.concurrent.Callable;

public final class rd {
  private rd() {}

  public static Callable a(Object value) {
    return Callables.returning(value);
  }
}
