/*
 * Declares a tagged unit of work whose execute gets a Resumable handle and a coroutine
 * continuation. The handle adds resume to the attach, detach and state calls of Callback.
 */
package app.tasks;

import kotlin.coroutines.Continuation;

import taskstate.Attachment;
import taskstate.TaskState;

public abstract class TaskContinuation {
    public abstract String getTag();
    public abstract Object execute(Resumable resumable, Continuation continuation);

    public interface Callback {
        void attach(Attachment attachment);
        void detach();
        TaskState getState();
    }

    public interface Resumable extends Callback {
        void resume();
    }
}
