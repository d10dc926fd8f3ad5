/*
 * Adapts a T6.i_2 into a Wd: it wraps the source in an o2_2, registers a p2_2 over that wrapper
 * through c with fe.a(), and returns the wrapper.
 */
package com.google.android.gms.internal.fido;

public abstract class q2_2 {
  public static Wd a(T6.i_2 futureOfTask,
      T6.a_2 token) {
    o2_2 somethingListenableFuture = new o2_2(futureOfTask, null);
    futureOfTask.c(fe.a(), new p2_2(somethingListenableFuture));
    return somethingListenableFuture;
  }
}
