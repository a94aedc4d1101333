/*
 * Starts and stops the resource HUD manager, catching any error so it cannot break bootstrap. The
 * subsystem is marked initialized in the context only after `ResourceHudManager.init` returns
 * normally.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.hud.ResourceHudManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Resource HUD subsystem — initializes ResourceHudManager.
 */
public final class ResourceHUDSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public ResourceHUDSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize Resource HUD
    try {
      ResourceHudManager.init();
      LogUtil.info("Initialized Resource HUD subsystem");
      // Inside the try after the init call, so a thrown error skips this mark and leaves
      // ResourceHUD unrecorded.
      ctx.markInitialized("ResourceHUD");
    } catch (Throwable t) {
      LogUtil.warn("[Subsystem] Failed to initialize Resource HUD: " + t.getMessage());
    }
  }

  @Override
  public void shutdown() {
    // Shutdown Resource HUD
    try {
      // Called without checking whether init succeeded; any error it raises is discarded.
      ResourceHudManager.shutdown();
    } catch (Throwable ignored) {}
    LogUtil.info("Shutdown Resource HUD subsystem");
  }

  @Override
  public String getName() {
    return "ResourceHUD";
  }
}
