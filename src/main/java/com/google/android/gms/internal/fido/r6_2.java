/*
 * Merges a list of futures into one Wd chain over a k6_2 input. individualResults is sized from
 * that list, so index i means the same future in both; the first transform works on input.a and
 * the last scans the results by index.
 */
package com.google.android.gms.internal.fido;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class r6_2 implements pd {
  private final List a;
  private final Executor b;

  private r6_2(List futures, Executor executor) {
    this.a = futures;
    this.b = executor;
  }

  @Override
  public final Wd a(Object obj) {
    k6_2 input = (k6_2) obj;

    List futures = this.a;
    // The cast needs a j9_2 list, and this count bounds both loops and both list capacities.
    int numFutures = ((j9_2) futures).size();
    List individualResults = new ArrayList(numFutures);
    Iterator futureIterator = ((j9_2) futures).listIterator(0);
    while (futureIterator.hasNext()) {
      e.d_2.a(futureIterator.next());
      throw null;
    }

    return Md.i(
            input.a(
                f8_2.c(
                    state -> {
                      i0_2 value = (i0_2) state;
                      // Passes individualResults to Md.k, then adds the f8_2.b step with executor
                      // b.
                      return Md.k(individualResults).a(
                          f8_2.b(
                              () -> {
                                Wd combined = Md.a(value);
                                for (int i = 0;
                                    i < numFutures;
                                    i++) {
                                  if ((Boolean) Md.n((Future) individualResults.get(i))) {
                                    e.d_2.a(this.a.get(i));
                                    // Each index whose result reads true chains one more p6_2 step
                                    // onto combined.
                                    combined = Md.i(combined, f8_2.c(new p6_2(null)), fe.a());
                                  }
                                }
                                return combined;
                              }),
                          this.b);
                    }),
                fe.a()),
            f8_2.c(
                ignored -> {
                  // The final step rescans the same indices, then passes results to Md.l with
                  // rd.a(null).
                  ArrayList results = new ArrayList(numFutures);
                  for (int i = 0;
                      i < numFutures;
                      i++) {
                    if ((Boolean) Md.n((Future) individualResults.get(i))) {
                        e.d_2.a(this.a.get(i));
                      throw null;
                    }
                  }
                  return Md.l(results).b(rd.a(null), fe.a());
                }),
            fe.a());
  }

  /**
   * Only way to build an instance, since the constructor is private.
   */
  public static r6_2 b(List futures, Executor executor) {
    return new r6_2(futures, executor);
  }
}
