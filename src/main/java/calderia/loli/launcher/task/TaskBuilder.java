/*
 * Implements the Builder interface for Task values; its build method returns null.
 */
package calderia.loli.launcher.task;

import calderia.loli.utils.interfaces.Builder;

/**
 * A builder for tasks.
 */
public class TaskBuilder implements Builder<Task> {
    @Override
    public Task build() {
        return null;
    }
}
