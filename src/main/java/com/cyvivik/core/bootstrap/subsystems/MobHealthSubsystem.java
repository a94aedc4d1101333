/*
 * Runs the mob health display feature when `mobhealth.enabled` is on (default true). It
 * initializes `MobHealthManager`, registers its listener, logs and validates `MobHealthConfig`,
 * and starts a `MobHealthTask` kept in a field. On shutdown it clears all per-entity state through
 * the manager.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.mobhealth.MobHealthConfig;
import com.cyvivik.core.mobhealth.MobHealthListener;
import com.cyvivik.core.mobhealth.MobHealthManager;
import com.cyvivik.core.mobhealth.MobHealthTask;

/**
 * Mob Health subsystem — initializes MobHealthManager, registers MobHealthListener,
 * and starts the MobHealthTask.
 */
public final class MobHealthSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  /**
   * Holds the task returned by `MobHealthTask.start`; it is null when the feature was disabled at
   * init.
   */
  private MobHealthTask task;

  public MobHealthSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // The early return also skips `markInitialized`, so a disabled MobHealth is not recorded as
    // initialized.
    if (!CoreConfig.getBoolean("mobhealth.enabled", true)) {
      LogUtil.info("MobHealth disabled; skipping registration");
      task = null;
      return;
    }
    // Initialize Mob Health system
    MobHealthManager.init();
    ctx.getListenerRegistry().register(new MobHealthListener());
    if (MobHealthConfig.isEnabled()) {
      LogUtil.info("Loaded MobHealthConfig: " + MobHealthConfig.getConfigurationSummary());
    }
    if (!MobHealthConfig.isConfigurationValid()) {
      // Invalid configuration only produces a warning; the listener and task are still set up.
      LogUtil.warn("MobHealthConfig validation failed - some features may not work correctly");
    }
    task = MobHealthTask.start(ctx.getPlugin());

    LogUtil.info("Initialized MobHealth subsystem");
    // Mark the subsystem as initialized
    ctx.markInitialized("MobHealth");
  }

  @Override
  public void shutdown() {
    // Clean up entity state
    MobHealthManager.cleanupAll();
    // Listener unregistration handled by Bukkit on plugin disable.
    LogUtil.info("Shutdown MobHealth subsystem");
  }

  @Override
  public String getName() {
    return "MobHealth";
  }
}
