package app.coroutines;

import Hb.a0_2;

import Mb.j_2;

import X9.E_2;
import X9.q_2;
import X9.r_2;

import ba.f_2;

import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
    /**
     * An a0_2 is replaced by its cause before the failure is reported to the completion.
     */
    private static final void resumeWithException(f_2 completion, Throwable th) {
        if (th instanceof a0_2) {
            th = ((a0_2) th).getCause();
        }
        q_2.a_2 companion = q_2.s;
        completion.i(q_2.a(r_2.a(th)));
        // After handing the failure to the completion, the original failure is rethrown unchecked
        throw rethrow(th);
    }
    /**
     * Failures while intercepting or first resuming go to the completion and then propagate to the
     * caller.
     */
    public static final void startCoroutine(f_2 coroutine, f_2 completion) {
        try {
            f_2 intercepted = ca.b_2.c(coroutine);

            q_2.a_2 companion = q_2.s;
            j_2.b(intercepted, q_2.a(E_2.a));
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }
    /**
     * Builds the coroutine from block and receiver, then starts it like startCoroutine.
     */
    public static final void startCoroutineWith(Function2 block, Object receiver, f_2 completion) {

        try {
            f_2 intercepted = ca.b_2.c(ca.b_2.a(block, receiver, completion));
            q_2.a_2 companion = q_2.s;
            j_2.b(intercepted, q_2.a(E_2.a));
        } catch (Throwable th) {

            resumeWithException(completion, th);
        }
    }

    /**
     * The generic cast lets checked throwables escape undeclared; the return type allows the
     * "throw rethrow(th)" form.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
