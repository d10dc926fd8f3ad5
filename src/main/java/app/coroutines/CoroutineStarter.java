/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit through a cancellable
 * dispatch, so the body first runs wherever the interceptor in its context sends it. Both entry
 * points catch any throwable raised while starting and pass it through resumeWithException. That
 * method reports the throwable to the completion as a failed Result and then rethrows it.
 */
package app.coroutines;

import kotlinx.coroutines.DispatchException;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Unit;
import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
    /**
     * A DispatchException is replaced by its cause before the failure is reported to the completion.
     */
    private static final void resumeWithException(Continuation completion, Throwable th) {
        if (th instanceof DispatchException) {
            th = ((DispatchException) th).getCause();
        }
        Result.Companion companion = Result.Companion;
        completion.resumeWith(ResultKt.createFailure(th));
        // After handing the failure to the completion, the original failure is rethrown unchecked
        throw rethrow(th);
    }
    /**
     * Takes an already created coroutine continuation; the completion receives only failures
     * thrown during the start itself.
     */
    public static final void startCoroutine(Continuation coroutine, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(coroutine);

            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }
    /**
     * Wraps the block and its receiver into a fresh coroutine that reports its own result to the
     * completion, then starts it the same way.
     */
    public static final void startCoroutineWith(Function2 block, Object receiver, Continuation completion) {

        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {

            resumeWithException(completion, th);
        }
    }

    /**
     * The cast to an unchecked type variable lets any Throwable, checked or not, escape without a
     * throws clause. The RuntimeException return type exists only so callers can write throw
     * rethrow(th) and the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
