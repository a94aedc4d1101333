/*
 * Builds the scoreboard feature from a `ScoreboardConfig` read from the main config and returns
 * early when it is disabled. When it is enabled, a `ScoreboardProvider` and `ScoreboardManager`
 * are created, the public `ScoreboardAPI` is initialized only if it has no instance yet, and a
 * listener is wired into the manager and registered before updates start. Shutdown stops the
 * manager if one was created and always shuts the API down.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MessageFormatter;
import com.cyvivik.core.scoreboard.ScoreboardAPI;
import com.cyvivik.core.scoreboard.ScoreboardConfig;
import com.cyvivik.core.scoreboard.ScoreboardListener;
import com.cyvivik.core.scoreboard.ScoreboardManager;
import com.cyvivik.core.scoreboard.ScoreboardProvider;

/**
 * Scoreboard subsystem — initializes ScoreboardManager, ScoreboardProvider,
 * and registers ScoreboardListener.
 */
public final class ScoreboardSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  /**
   * Stays null when the scoreboard is disabled, which the shutdown null check relies on.
   */
  private ScoreboardManager scoreboardManager;

  public ScoreboardSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // The enabled check is made on this config object, so it happens before anything else is
    // created.
    ScoreboardConfig config = new ScoreboardConfig(ctx.getPlugin(), ConfigManager.get());
    if (!config.isEnabled()) {
      LogUtil.info("Scoreboard disabled; skipping registration");
      return;
    }
    // Initialize scoreboard manager and listener (if enabled in config)
    MessageFormatter.getInstance(ctx.getPlugin());
    ScoreboardProvider provider = new ScoreboardProvider(ctx.getPlugin());
    scoreboardManager = new ScoreboardManager(ctx.getPlugin(), config, provider);

    // Register scoreboard API if it is not initialized yet
    if (ScoreboardAPI.getInstance() == null) {
      try {
        // The first manager and provider given to the API are the ones it exposes; a later
        // subsystem instance does not replace them.
        ScoreboardAPI.initialize(
            ctx.getPlugin(), scoreboardManager, provider);
      } catch (IllegalStateException ignored) {
        // ScoreboardAPI already initialized, that's fine
      }
    }

    ScoreboardListener scoreboardListener =
        new ScoreboardListener(ctx.getPlugin(), scoreboardManager, provider);
    // The manager gets its listener before registration and `start()`, so updates never run
    // without a listener set.
    scoreboardManager.setListener(scoreboardListener);
    ctx.getListenerRegistry().register(scoreboardListener);

    // Start scoreboard updates
    scoreboardManager.start();
    LogUtil.info("Initialized Scoreboard subsystem");
  }

  @Override
  public void shutdown() {
    // Shutdown scoreboard system
    if (scoreboardManager != null) {
      scoreboardManager.stop();
    }
    // Runs even when init returned early.
    ScoreboardAPI.shutdown();
    LogUtil.info("Shutdown Scoreboard subsystem");
  }

  @Override
  public String getName() {
    return "Scoreboard";
  }
}
