// Stand-in for the input that play-services-fido's sequencers (pd) receive: the future of the
// current state. a() chains a function after it, through Md.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.AsyncFunction;

import java.util.concurrent.Executor;

public final class k6_2 {
  private final Wd state;

  public k6_2(Wd state) {
    this.state = state;
  }

  public Wd a(AsyncFunction function, Executor executor) {
    return Md.i(this.state, function, executor);
  }
}
