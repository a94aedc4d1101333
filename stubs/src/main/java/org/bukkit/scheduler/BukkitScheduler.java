// Stand-in: Bukkit scheduler (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Tick-driven tasks: nothing runs until the host advances ticks ({@link #tick}) or flushes the tasks due now
 * ({@link #runDue}). Async tasks run at tick time as well, with Bukkit.isPrimaryThread() false while they run.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;
    private Task running;
    private boolean runningAsync;

    public BukkitScheduler(Server server) { this.server = server; }

    /** A scheduled task. */
    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.id = nextId++;
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period <= 0 ? -1 : period;
            this.due = currentTick + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return !async; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        // Bukkit's scheduler throws IllegalPluginAccessException for a disabled plugin and
        // IllegalArgumentException for a null one, where this stub throws IllegalStateException
        // for both.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, body, delay, period, async);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, false); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    /** Runs on the main thread at the next flush; from inside an async task it runs at once. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        // Bukkit always queues the call for the main thread. Because this stub runs it inline
        // during an async task, a get() on the result returns without waiting for a tick.
        FutureTask<T> future = new FutureTask<>(call);
        if (runningAsync) future.run();
        else runTask(plugin, future);
        return future;
    }

    public synchronized void cancelTask(int id) {
        for (Task t : tasks) {
            if (t.id == id) t.cancelled = true;
        }
        tasks.removeIf(t -> t.id == id);
        if (running != null && running.id == id) running.cancelled = true;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.owner == plugin);
    }

    public synchronized boolean isQueued(int id) {
        for (Task t : tasks) if (t.id == id && !t.cancelled) return true;
        return false;
    }

    public synchronized boolean isCurrentlyRunning(int id) { return running != null && running.id == id; }

    public synchronized List<BukkitTask> getPendingTasks() { return new ArrayList<>(tasks); }

    public boolean isRunningAsync() { return runningAsync; }

    /** Runs host work that Bukkit does off the main thread (async events), flagged as async. */
    public void runAsyncNow(Runnable work) {
        boolean was = runningAsync;
        runningAsync = true;
        try {
            work.run();
        } finally {
            runningAsync = was;
        }
    }

    public long getCurrentTick() { return currentTick; }

    /** Advances one tick and runs what falls due. */
    public void tick() {
        currentTick++;
        runDue();
    }

    /** Runs every task due at or before the current tick, including ones those tasks schedule for now. */
    public void runDue() {
        for (int guard = 0; guard < 10_000; guard++) {
            Task next;
            synchronized (this) {
                next = tasks.stream().filter(t -> t.due <= currentTick && !t.cancelled)
                        .min(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).orElse(null);
                if (next == null) return;
                if (next.period > 0) next.due = currentTick + next.period;
                else tasks.remove(next);
                running = next;
            }
            runningAsync = next.async;
            try {
                next.body.run();
            } catch (RuntimeException e) {
                server.log("[Server] Task #" + next.id + " for " + next.owner.getName() + " threw " + e);
                e.printStackTrace();
            } finally {
                runningAsync = false;
                synchronized (this) {
                    running = null;
                    if (next.cancelled) tasks.remove(next);
                }
            }
        }
        throw new IllegalStateException("Tasks keep scheduling themselves for the current tick");
    }
}
