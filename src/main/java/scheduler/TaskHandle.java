package scheduler;

/**
 * A piece of work handed to a scheduler, which can be cancelled before it runs.
 */
public interface TaskHandle {
    void cancel();

    boolean isCancelled();
}
