// Stand-in for the executor helpers of Google's shaded futures library (bundled in
// play-services-fido). Guava's MoreExecutors does the work.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public final class fe {
  private fe() {}

  /** MoreExecutors.directExecutor. */
  public static Executor a() {
    return MoreExecutors.directExecutor();
  }
}
