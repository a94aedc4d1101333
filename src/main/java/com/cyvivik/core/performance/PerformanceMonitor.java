/*
 * Samples the server's tick rate, its average tick time and JVM heap usage on a repeating task,
 * and logs warnings when configured thresholds are crossed. init builds the single instance, whose
 * constructor reads settings and then schedules the task. reloadFromConfig re-reads settings and
 * reschedules, and shutdown cancels the task. Each run of sampleAndWarn checks a TPS reading, a
 * tick time and a memory snapshot against the thresholds; memory warnings are throttled by state
 * kept in two runtime fields.
 */
package com.cyvivik.core.performance;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Performance monitor that periodically samples TPS, MSPT (tick time), and memory usage,
 * logging warnings when thresholds are exceeded.
 */
public final class PerformanceMonitor {

    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static PerformanceMonitor instance;

    private final RunestoneCore plugin;

    // Config
    private volatile boolean enabled;
    /**
     * Values of zero or below are replaced by 1200 on reload, and start raises anything under 20
     * to 20.
     */
    private volatile long intervalTicks; // how often to evaluate/log
    private volatile boolean logWarnings;
    private volatile double warnTpsBelow;        // e.g. 18.0
    private volatile double warnMsptAbove;       // e.g. 50.0 (mspt)
    private volatile int warnMemPercentAbove;    // e.g. 85
    private volatile int memWarnCooldownSeconds; // spam guard
    private volatile boolean logMemoryDetails;

    // Runtime
    private volatile long lastMemWarnAtMs = 0L;
    /**
     * Set to -1 before any memory warning, so the first high reading always logs.
     */
    private volatile int lastMemWarnPercent = -1;

    /**
     * Holds -1 whenever no task is scheduled; start and cancelTask keep that invariant.
     */
    private int taskId = -1;

    /**
     * Settings must be read before start, which checks enabled and intervalTicks. Because start
     * cancels any existing task first, this second start after reloadFromConfig has already
     * started one leaves only one timer.
     */
    private PerformanceMonitor(RunestoneCore plugin) {
        this.plugin = plugin;
        reloadFromConfig();
        start();
    }

    /**
     * Being synchronized keeps concurrent callers from building two monitors; later calls are
     * ignored, plugin argument included.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new PerformanceMonitor(plugin);
            LogUtil.info("Initialized PerformanceMonitor");
        }
    }

    public static PerformanceMonitor getInstance() {
        return instance;
    }

    public void shutdown() {
        cancelTask();
        LogUtil.info("Shutdown PerformanceMonitor");
    }

    public void reloadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        // With no config, the fields keep their values; on first construction enabled is still
        // false, so start schedules nothing.
        if (cfg == null) return;
        this.enabled = cfg.getBoolean("core.performance.enabled", true);
        this.intervalTicks = cfg.getLong("core.performance.check_interval", 1200L);
        if (this.intervalTicks <= 0L) this.intervalTicks = 1200L; // default 60s
        this.logWarnings = cfg.getBoolean("core.performance.log_warnings", true);
        this.warnTpsBelow = cfg.getDouble("core.performance.warn_tps_below", 18.0);
        this.warnMsptAbove = cfg.getDouble("core.performance.warn_mspt_above", 50.0);
        this.warnMemPercentAbove = cfg.getInt("core.performance.warn_memory_percent_above", 85);
        this.memWarnCooldownSeconds = Math.max(0, cfg.getInt("core.performance.memory_warn_cooldown_seconds", 120));
        this.logMemoryDetails = cfg.getBoolean("core.performance.log_memory_details", true);
        // Reschedule if running, or start if enabled
        if (taskId != -1 || enabled) {
            start();
        }
    }

    private void start() {
        cancelTask();
        if (!enabled) return;
        // For example, a check_interval of 10 becomes a 20-tick period, and the first run waits
        // one full period.
        long period = Math.max(20L, intervalTicks); // at least 1s
        TaskRegistry registry = TaskRegistry.getInstance();
        taskId = registry.runTaskTimer(this::sampleAndWarn, period, period);
        if (taskId == -1) {
            LogUtil.warn("[Performance] Failed to start monitor task");
        }
    }

    private void cancelTask() {
        if (taskId != -1) {
            TaskRegistry.getInstance().cancel(taskId);
            taskId = -1;
        }
    }

    private void sampleAndWarn() {
        // With logWarnings off, the task stays scheduled but each run does nothing.
        if (!enabled || !logWarnings) {
            return;
        }
        // Any Throwable from sampling, errors included, is swallowed without logging, so a failed
        // sample just ends that run.
        try {
            double tps = currentTps();
            Double mspt = currentMspt();
            MemSnapshot mem = currentMemory();

            // TPS warnings
            if (tps > 0 && tps < warnTpsBelow) {
                LogUtil.warn(String.format("[Performance] TPS low: %.2f < %.2f", tps, warnTpsBelow));
            }

            // MSPT warnings
            if (mspt != null && mspt > warnMsptAbove) {
                LogUtil.warn(String.format("[Performance] MSPT high: %.2f > %.2f", mspt, warnMsptAbove));
            }

            // Memory warnings with cooldown
            if (mem.percent >= warnMemPercentAbove) {
                long now = System.currentTimeMillis();
                long cooldownMs = memWarnCooldownSeconds * 1000L;
                // A cooldown of 0 makes every high sample log.
                boolean cooldownExpired = (lastMemWarnAtMs == 0) || (now - lastMemWarnAtMs) >= cooldownMs;
                boolean jumpedSignificantly = (lastMemWarnPercent < 0) || (mem.percent >= lastMemWarnPercent + 5);
                // Example with threshold 85 and a 120 s cooldown: 86 logs first; 88 thirty seconds
                // later is skipped (cooldown running, below 86+5); 91 logs at once and becomes the
                // new baseline.
                if (cooldownExpired || jumpedSignificantly) {
                    String base = String.format("[Performance] Memory high: %d%% (%dMB/%dMB)", mem.percent, mem.usedMb, mem.maxMb);
                    if (logMemoryDetails && mem.totalMb > 0) {
                        base += String.format(" total=%dMB", mem.totalMb);
                    }
                    LogUtil.warn(base);
                    lastMemWarnAtMs = now;
                    lastMemWarnPercent = mem.percent;
                }
            }
        } catch (Throwable t) {
            // Keep the monitor robust; avoid crashing the server
        }
    }

    private double currentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            if (tps == null || tps.length <= 0) return -1;
            return tps[0]; // 1m TPS
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private Double currentMspt() {
        try {
            // Paper API: milliseconds per tick (null if not supported)
            return Bukkit.getServer().getAverageTickTime();
        } catch (Throwable ignored) {
            // Catching Throwable also covers servers whose API lacks this method, where the call
            // fails with a linkage error.
            return null;
        }
    }

    private MemSnapshot currentMemory() {
        Runtime rt = Runtime.getRuntime();
        long total = safePositive(rt.totalMemory());
        long free = safePositive(rt.freeMemory());
        long max = safePositive(rt.maxMemory());
        // Used memory is committed heap minus free heap. For example, with total 2048 MB, free 512
        // MB and max 4096 MB, used is 1536 MB and percent is round(37.5) = 38.
        long used = Math.max(0, total - free);
        int percent;
        if (max > 0) {
            percent = (int) Math.round((used * 100.0) / max);
        } else if (total > 0) {
            percent = (int) Math.round((used * 100.0) / total);
        } else {
            percent = 0;
        }
        return new MemSnapshot(percent, toMb(used), toMb(max), toMb(total));
    }

    private static long safePositive(long v) { return v < 0 ? 0 : v; }
    /**
     * Rounds to the nearest megabyte, and non-positive inputs give 0.
     */
    private static int toMb(long bytes) { return bytes <= 0 ? 0 : (int) Math.round(bytes / 1024.0 / 1024.0); }

    private static final class MemSnapshot {
        final int percent;
        final int usedMb;
        final int maxMb;
        final int totalMb;
        MemSnapshot(int percent, int usedMb, int maxMb, int totalMb) {
            this.percent = percent; this.usedMb = usedMb; this.maxMb = maxMb; this.totalMb = totalMb;
        }
    }
}
