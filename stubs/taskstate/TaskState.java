// Stand-in for the state type a task library reads from TaskContinuation.Callback.getState; the
// project only passes it on.
package taskstate;

public interface TaskState {
}
