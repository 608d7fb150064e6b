package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Handler wrapper that remembers delayed tasks by id, so callers can ask whether a task is still
 * pending. A task is forgotten when it runs or is removed.
 */
public class ObservableHandler {

    private final Handler handler;
    private final SparseArray<Runnable> pendingTasks = new SparseArray<>();
    /**
     * The caller's runnable per id, since the handler only holds the wrapping task.
     */
    private final SparseArray<Runnable> callerRunnables = new SparseArray<>();

    public ObservableHandler(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * Posts the runnable after the delay under the task id; a pending task with the same id is
     * replaced.
     */
    public void postDelayed(int taskId, long delayMillis, Runnable runnable) {
        removeTask(taskId);
        Runnable task = () -> {
            // Entries go before the run, so the runnable may repost under its own id and is not
            // reported active while running.
            pendingTasks.remove(taskId);
            callerRunnables.remove(taskId);
            runnable.run();
        };
        pendingTasks.put(taskId, task);
        callerRunnables.put(taskId, runnable);
        handler.postDelayed(task, delayMillis);
    }

    public boolean hasActiveRunnable(int taskId) {
        return pendingTasks.get(taskId) != null;
    }

    /**
     * Removes every pending task posted with this runnable.
     */
    public void removeCallbacks(Runnable runnable) {
        // Walks backwards because removeTask deletes entries as it goes.
        for (int index = callerRunnables.size() - 1; index >= 0; index--) {
            if (callerRunnables.valueAt(index) == runnable) {
                removeTask(callerRunnables.keyAt(index));
            }
        }
    }

    /**
     * Removes every pending task.
     */
    public void removeCallbacks() {
        // A null token clears every callback and message on the handler.
        handler.removeCallbacksAndMessages(null);
        pendingTasks.clear();
        callerRunnables.clear();
    }

    private void removeTask(int taskId) {
        Runnable task = pendingTasks.get(taskId);
        if (task != null) {
            handler.removeCallbacks(task);
        }
        pendingTasks.remove(taskId);
        callerRunnables.remove(taskId);
    }
}
