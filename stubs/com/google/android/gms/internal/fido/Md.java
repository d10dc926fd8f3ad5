// Stand-in for the static future helpers of Google's shaded futures library (bundled in
// play-services-fido). Each call is handed on to Guava's Futures; results are seen as Wd.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Md {
  private Md() {}

  /** Futures.immediateFuture. */
  public static Wd a(Object value) {
    return wrap(Futures.immediateFuture(value));
  }

  /** Futures.transformAsync. */
  public static Wd i(Wd input, AsyncFunction function, Executor executor) {
    return wrap(Futures.transformAsync(input, function, executor));
  }

  /** Futures.whenAllComplete. */
  public static Combiner k(Iterable futures) {
    return new Combiner(Futures.whenAllComplete(futures));
  }

  /** Futures.whenAllSucceed. */
  public static Combiner l(Iterable futures) {
    return new Combiner(Futures.whenAllSucceed(futures));
  }

  /** Futures.getDone. */
  public static Object n(Future future) throws ExecutionException {
    return Futures.getDone(future);
  }

  static Wd wrap(ListenableFuture future) {
    return future instanceof Wd ? (Wd) future : new Forwarding(future);
  }

  /** Guava's Futures.FutureCombiner, its results seen as Wd. */
  public static final class Combiner {
    private final Futures.FutureCombiner combiner;

    Combiner(Futures.FutureCombiner combiner) {
      this.combiner = combiner;
    }

    /** FutureCombiner.callAsync. */
    public Wd a(AsyncCallable callable, Executor executor) {
      return wrap(combiner.callAsync(callable, executor));
    }

    /** FutureCombiner.call. */
    public Wd b(Callable callable, Executor executor) {
      return wrap(combiner.call(callable, executor));
    }
  }

  private static final class Forwarding extends ForwardingListenableFuture.SimpleForwardingListenableFuture
      implements Wd {
    Forwarding(ListenableFuture delegate) {
      super(delegate);
    }
  }
}
