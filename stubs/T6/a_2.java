// Stand-in for play-services-tasks' CancellationToken; the project only passes it on.
package T6;

public abstract class a_2 {
}
