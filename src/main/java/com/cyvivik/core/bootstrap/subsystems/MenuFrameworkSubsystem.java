/*
 * Brings up the menu framework when `menu.enabled` is on (default true). It initializes
 * `MenuManager`, registers its click listener, reports the menu configuration, and schedules a
 * repeating cleanup of expired menus. The subsystem is marked initialized in the context only when
 * this whole path completes. When the flag is off, nothing is registered or scheduled.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.menu.MenuConfig;
import com.cyvivik.core.menu.MenuListener;
import com.cyvivik.core.menu.MenuManager;
import com.cyvivik.core.tasks.TaskRegistry;

/**
 * Menu Framework subsystem — initializes MenuManager, registers MenuListener,
 * and starts the menu cleanup task.
 */
public final class MenuFrameworkSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public MenuFrameworkSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Returning here also skips `markInitialized`, so a disabled menu framework is never recorded
    // as initialized.
    if (!CoreConfig.getBoolean("menu.enabled", true)) {
      LogUtil.info("MenuFramework disabled; skipping registration");
      return;
    }
    // Initialize Menu Framework
    MenuManager.init(ctx.getPlugin());
    ctx.getListenerRegistry().register(new MenuListener());
    // `MenuConfig`'s own enabled flag is separate from `menu.enabled` and only controls whether
    // the summary is logged here.
    if (MenuConfig.isEnabled()) {
      LogUtil.info("Loaded MenuConfig: " + MenuConfig.getConfigurationSummary());
    }
    // A failed validation only warns; initialization carries on with whatever configuration
    // loaded.
    if (!MenuConfig.isConfigurationValid()) {
      LogUtil.warn("MenuConfig validation failed - some features may not work correctly");
    }

    // Start menu cleanup task using centralized configuration
    long cleanupIntervalMs = MenuConfig.getCleanupIntervalMs();
    // Integer division truncates, e.g. 60000 ms gives 1200 ticks and 1025 ms gives 20 ticks.
    long cleanupIntervalTicks = cleanupIntervalMs / 50; // Convert ms to ticks (50ms per tick)

    // The same tick count serves as both the initial delay and the repeat period.
    int menuCleanupTaskId = TaskRegistry.getInstance()
        .runTaskTimer(
            () -> {
              // Checked on every run, so turning `MenuConfig` off stops cleanup work without
              // cancelling the scheduled task.
              if (MenuConfig.isEnabled()) {
                MenuManager.cleanupExpiredMenus();
              }
            },
            cleanupIntervalTicks,
            cleanupIntervalTicks);

    // `TaskRegistry` signals a failed schedule with -1; any other value is logged as the task ID.
    if (menuCleanupTaskId != -1) {
      LogUtil.info(
          "Menu cleanup task started with interval: "
              + cleanupIntervalTicks
              + " ticks ("
              + cleanupIntervalMs
              + "ms), Task ID: "
              + menuCleanupTaskId);
    } else {
      LogUtil.error("Failed to start Menu cleanup task");
    }
    LogUtil.info("Initialized Menu Framework subsystem");
    // Mark the subsystem as initialized
    ctx.markInitialized("MenuFramework");
  }

  @Override
  public void shutdown() {
    LogUtil.info("Shutdown Menu Framework subsystem");
  }

  @Override
  public String getName() {
    return "MenuFramework";
  }
}
