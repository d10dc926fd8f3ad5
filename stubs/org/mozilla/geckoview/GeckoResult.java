// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoResult, written from the
// project's callers.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * A value or an error that arrives once. accept's callbacks run at once when the result has
 * already settled, otherwise on the thread that settles it.
 */
public class GeckoResult<T> {

    /** Receives a settled value or error. */
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean settled;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public static GeckoResult<AllowOrDeny> allow() {
        return fromValue(AllowOrDeny.ALLOW);
    }

    public static GeckoResult<AllowOrDeny> deny() {
        return fromValue(AllowOrDeny.DENY);
    }

    /** Settles with a value; a result settles only once. */
    public void complete(T value) {
        settle(value, null);
    }

    /** Settles with an error; a result settles only once. */
    public void completeExceptionally(Throwable error) {
        if (error == null) throw new NullPointerException("error");
        settle(null, error);
    }

    public void accept(Consumer<T> onValue) {
        accept(onValue, null);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        Runnable run = () -> {
            if (error == null) {
                if (onValue != null) onValue.accept(value);
            } else if (onException != null) {
                onException.accept(error);
            }
        };
        synchronized (this) {
            if (!settled) {
                waiting.add(run);
                return;
            }
        }
        run.run();
    }

    private void settle(T value, Throwable error) {
        List<Runnable> callbacks;
        synchronized (this) {
            if (settled) throw new IllegalStateException("The result has already settled");
            settled = true;
            this.value = value;
            this.error = error;
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable callback : callbacks) callback.run();
    }
}
