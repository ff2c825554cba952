/*
 * Holds at most one Runnable per class in a static map, and a new registration replaces the old
 * one. release removes the task under the lock but runs it outside the lock, so each registered
 * task runs once and may itself call register.
 */
package com.selrebex.moments.tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Work registered under a class, run and dropped when that class is released.
 */
public final class TaskRegistry {
    private static final Map<Class<?>, Runnable> tasks = new HashMap<>();

    private TaskRegistry() {
    }

    public static synchronized void register(Class<?> cls, Runnable task) {
        tasks.put(cls, task);
    }

    public static void release(Class<?> cls) {
        Runnable task;
        synchronized (TaskRegistry.class) {
            task = tasks.remove(cls);
        }
        if (task != null) {
            task.run();
        }
    }
}
