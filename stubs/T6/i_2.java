// Stand-in for play-services-tasks' Task: the outcome of an asynchronous call, with completion
// listeners. Abstract: the project only receives tasks, it never makes one.
package T6;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public abstract class i_2 {
  /** Runs the listener on the executor once the task is complete. */
  public abstract i_2 c(Executor executor, Consumer<i_2> listener);

  public abstract boolean isCanceled();

  public abstract boolean isSuccessful();

  public abstract Object getResult();

  public abstract Exception getException();
}
