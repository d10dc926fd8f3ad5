// Stand-in for play-services-fido's completion listener that hands a Task's outcome (T6.i_2) to
// its future (o2_2): cancelled, result or failure.
package com.google.android.gms.internal.fido;

import java.util.function.Consumer;

final class p2_2 implements Consumer<T6.i_2> {
  private final o2_2 future;

  p2_2(o2_2 future) {
    this.future = future;
  }

  @Override
  public void accept(T6.i_2 task) {
    if (task.isCanceled()) {
      this.future.cancel(false);
    } else if (task.isSuccessful()) {
      this.future.set(task.getResult());
    } else {
      this.future.setException(task.getException());
    }
  }
}
