/*
 * Sets up the shared `LogUtil` logger from the plugin and applies the `core.debug` setting, which
 * defaults to false when absent.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Logging subsystem — initializes LogUtil and sets debug mode.
 */
public final class LoggingSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public LoggingSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize logging first
    LogUtil.init(ctx.getPlugin());
    // Read after `LogUtil.init`, so the logger exists before its debug level is changed and the
    // info line below is written.
    boolean debug = CoreConfig.getBoolean("core.debug", false);
    LogUtil.setDebugEnabled(debug);
    LogUtil.info("Initialized Logging subsystem");
  }

  @Override
  public void shutdown() {
    LogUtil.info("Shutdown Logging subsystem");
  }

  @Override
  public String getName() {
    return "Logging";
  }
}
