// Stand-in for the attachment type a task library hands to TaskContinuation.Callback.attach; the
// project only passes it on.
package taskstate;

public interface Attachment {
}
