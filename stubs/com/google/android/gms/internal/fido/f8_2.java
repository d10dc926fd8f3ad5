// Stand-in for the trace propagation helpers of Google's app tracing library (bundled in
// play-services-fido), which wrap a function so that it runs inside the caller's trace. There is
// no tracing here, so each function is handed back as it came.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.AsyncFunction;

public final class f8_2 {
  private f8_2() {}

  public static AsyncCallable b(AsyncCallable callable) {
    return callable;
  }

  public static AsyncFunction c(AsyncFunction function) {
    return function;
  }
}
