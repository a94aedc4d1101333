/*
 * Runs the sleep feature only when both world rules and sleep are enabled in `WorldRuleConfig`. It
 * initializes `SleepManager`, registers `SleepListener`, logs the one-player-sleep and
 * required-percentage settings, and marks Sleep initialized. Otherwise it only logs that sleep is
 * disabled. Shutdown stops the manager if an instance exists.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.sleep.SleepListener;
import com.cyvivik.core.sleep.SleepManager;
import com.cyvivik.core.worldrules.WorldRuleConfig;

/**
 * Sleep subsystem — initializes SleepManager and registers SleepListener.
 */
public final class SleepSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public SleepSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Both flags must be true; with world rules off, sleep handling is skipped even if sleep
    // itself is enabled.
    if (WorldRuleConfig.isEnabled() && WorldRuleConfig.isSleepEnabled()) {
      SleepManager.init();
      ctx.getListenerRegistry().register(new SleepListener());

      if (WorldRuleConfig.isSleepEnabled()) {
        LogUtil.info(
            "Loaded SleepConfig: onePlayerSleep="
                + WorldRuleConfig.isOnePlayerSleepEnabled()
                + ", requiredPercent="
                + WorldRuleConfig.getRequiredSleepPercentage());
      }
      LogUtil.info("Initialized Sleep subsystem");
      // Only the enabled branch marks the subsystem, so a disabled Sleep is not recorded as
      // initialized.
      ctx.markInitialized("Sleep");
    } else {
      LogUtil.info("Sleep disabled; skipping registration");
    }
  }

  @Override
  public void shutdown() {
    // The instance check covers runs where init took the disabled branch and no manager was set up
    // there.
    if (SleepManager.getInstance() != null) {
      SleepManager.getInstance().shutdown();
    }
    LogUtil.info("Shutdown Sleep subsystem");
  }

  @Override
  public String getName() {
    return "Sleep";
  }
}
