// Stand-in for play-services-fido's future that follows a play-services Task (T6.i_2); p2_2
// completes it when the task completes. Guava's AbstractFuture does the work.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.AbstractFuture;

final class o2_2 extends AbstractFuture implements Wd {
  private final T6.i_2 task;
  private final T6.a_2 token;

  o2_2(T6.i_2 task, T6.a_2 token) {
    this.task = task;
    this.token = token;
  }

  @Override
  public boolean set(Object value) {
    return super.set(value);
  }

  @Override
  public boolean setException(Throwable failure) {
    return super.setException(failure);
  }
}
