package com.google.android.gms.internal.fido;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class q7_2 {
  private final k7_2 a;
  private final AtomicLong b = new AtomicLong(i(Integer.MIN_VALUE, Integer.MIN_VALUE));
  private final AtomicReference c = new AtomicReference(null);
  private final AtomicReference d = new AtomicReference(null);
  private final Executor e = fe.b(fe.a());
  private final ke f = ke.C();

  private final Wd h(int skipNElements) {
    AtomicLong atomicState = this.b;
    if ((int)(atomicState.get() >>> 32) > skipNElements) {
      return Md.d();
    }
    p7_2 myCompletion = new p7_2(skipNElements);
    AtomicReference atomicRef;
    while (true) {
      atomicRef = this.c;
      p7_2 currentTail = (p7_2)atomicRef.get();
      if (currentTail == null || currentTail.C() <= skipNElements) {
        if (atomicRef.compareAndSet(currentTail, myCompletion)) {
          break;
        }
      } else {
        return Md.d();
      }
    }
    int currentElementCount = (int)(atomicState.get() >>> 32);
    if (currentElementCount <= skipNElements) {
      k7_2 capturedSource = this.a;
      od sourceSequencer = capturedSource.a();
      if (sourceSequencer == null) {
        myCompletion.p(this.f);
      } else {
        Executor sourceExecutor = capturedSource.b();
        if (sourceExecutor == null) {
          myCompletion.p(this.f);
        } else {
          Wd newSequence = Md.f(f8_2.b(sourceSequencer), sourceExecutor);
          myCompletion.p(newSequence);
        }
      }
      return myCompletion;
    }
    // The state moved past this index meanwhile: cancel and clear the tail slot.
    myCompletion.cancel(true);
    atomicRef.compareAndSet(myCompletion, null);
    return myCompletion;
  }

  public q7_2(od snapshot, Executor snapshotExecutor) {
    this.a = new k7_2(snapshot, snapshotExecutor);
    this.f.c(this.a, fe.a());
  }

  public final Wd a() {
    ke computation = this.f;
    if (computation.isDone()) {
      return computation;
    }
    AtomicLong atomicState = this.b;
    do {
      long oldState = atomicState.get();
      int elementCount = (int)(oldState >>> 32);
      if (!atomicState.compareAndSet(oldState, i(elementCount, ((int)oldState) + 1)))
        continue;

      AtomicReference atomicPendingFuture = this.d;
      ke myPendingFuture = ke.C();
      Wd waitForPrevious = (Wd)atomicPendingFuture.getAndSet(myPendingFuture);
      if (waitForPrevious == null) {
        od fetchTask = () -> q7_2.this.h(elementCount);
        waitForPrevious = Md.f(f8_2.b(fetchTask), fe.a());
      } else {
        waitForPrevious = Md.h(waitForPrevious,
                Throwable.class,
                f8_2.c(failure -> q7_2.this.h(elementCount)),
                this.e);
      }
      myPendingFuture.p(waitForPrevious);

      o7 result = new o7(this, elementCount, null);

      myPendingFuture.c(
          () -> {
            Object requestValue;
            try {
              requestValue = Md.n(myPendingFuture);
            } catch (Throwable t) {
              result.p(myPendingFuture);
              return;
            }
            ke capturedCompletion = this.f;
            capturedCompletion.l(requestValue);
            result.p(capturedCompletion);
          },
          fe.a());
      return result;
    } while (true);
  }

  final boolean e() {
    AtomicLong atomicState = this.b;
    long entry;
    int countDownElements;
    while (true) {
      entry = atomicState.get();
      if (((int)entry) == Integer.MIN_VALUE) {
        break;
      }
      int elementCount = (int)(entry >>> 32);
      countDownElements = ((int)entry) - 1;
      if (!atomicState.compareAndSet(
          entry, i(((int)entry) == -2147483647 ? elementCount + 1 : elementCount,
          countDownElements)))
        continue;

      return ((int)entry) == -2147483647;
    }
    throw new AssertionError(new StringBuilder(13 + String.valueOf(entry).length()).append("Refcount is: ").append(entry).toString());
  }

  // Packs two ints into one long, the first one in the high 32 bits.
  private static long i(int i, int elementCount) {
    return ((long)i << 32) | ((long)elementCount & 0xFFFFFFFFL);
  }

  final k7_2 f() {
    return this.a;
  }

  final AtomicReference g() {
    return this.c;
  }
}
