/*
 * Declares an empty task-package class marked with the StaticClass annotation; it has no members.
 */
package calderia.loli.launcher.task;

import calderia.loli.utils.annotations.StaticClass;

@StaticClass
public class TaskManager {
}
