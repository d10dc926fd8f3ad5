// Stand-in for play-services-fido's step that runs one listed sequencer (pd) on the state the
// previous step produced.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

final class p6_2 implements AsyncFunction {
  private final pd sequencer;

  p6_2(pd sequencer) {
    this.sequencer = sequencer;
  }

  @Override
  public ListenableFuture apply(Object state) throws Exception {
    return this.sequencer.a(state);
  }
}
