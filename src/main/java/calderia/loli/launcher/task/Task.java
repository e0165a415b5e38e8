package calderia.loli.launcher.task;

import java.util.List;

/**
 * The unit interface for tasks.
 */
public interface Task extends Runnable {

    /**
     * Get task's name.
     * @return task's name
     */
    String name();

    /**
     * Stop a running task.
     */
    void stop();

    /**
     * Get the following tasks.
     * @return following tasks
     */
    List<Task> doNext();
}
