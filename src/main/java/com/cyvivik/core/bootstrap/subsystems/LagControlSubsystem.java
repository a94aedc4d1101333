/*
 * Starts and stops the lag-control manager as one bootstrap subsystem. `init` passes the plugin
 * from the shared `BootstrapContext` to the static `LagControlManager.init`, and `shutdown` later
 * stops whatever instance that call produced. Any error in either step is caught, so it never
 * reaches the bootstrap sequence.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.performance.lag.LagControlManager;

/**
 * Lag Control subsystem — initializes and cleans up LagControlManager.
 */
public final class LagControlSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public LagControlSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize Lag Control
    try {
      LagControlManager.init(ctx.getPlugin());
      LogUtil.info("Initialized LagControl subsystem");
    } catch (Throwable t) {
      // Catching `Throwable` turns any startup failure into a warning, so the remaining subsystems
      // still initialize; only the exception message is logged, not the stack trace.
      LogUtil.warn("[Subsystem] Failed to initialize LagControl: " + t.getMessage());
    }
  }

  @Override
  public void shutdown() {
    // Shutdown Lag Control
    try {
      // The null check covers the case where `init` failed or never ran, so no instance exists;
      // errors from the manager's own shutdown are swallowed.
      if (LagControlManager.getInstance() != null) {
        LagControlManager.getInstance().shutdown();
      }
    } catch (Throwable ignored) {}
    // Sits outside the try, so this line is logged even when the manager's shutdown threw.
    LogUtil.info("Shutdown LagControl subsystem");
  }

  @Override
  public String getName() {
    return "LagControl";
  }
}
