/*
 * Starts the `PerformanceMonitor` from the plugin and shuts down its instance at plugin stop. Any
 * error in either step is caught and logged or ignored, so it does not abort the bootstrap.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.performance.PerformanceMonitor;

/**
 * Performance subsystem — initializes PerformanceMonitor.
 */
public final class PerformanceSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public PerformanceSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize Performance Monitor
    try {
      PerformanceMonitor.init(ctx.getPlugin());
      LogUtil.info("Initialized Performance subsystem");
    } catch (Throwable t) {
      // A failure is reduced to a warning carrying only the exception message, so the remaining
      // subsystems still start.
      LogUtil.warn("[Subsystem] Failed to initialize Performance monitor: " + t.getMessage());
    }
  }

  @Override
  public void shutdown() {
    // Shutdown Performance Monitor
    try {
      // Skips shutdown when no monitor instance exists, for example after a failed init; errors
      // during shutdown are ignored.
      if (PerformanceMonitor.getInstance() != null) {
        PerformanceMonitor.getInstance().shutdown();
      }
    } catch (Throwable ignored) {}
    LogUtil.info("Shutdown Performance subsystem");
  }

  @Override
  public String getName() {
    return "Performance";
  }
}
