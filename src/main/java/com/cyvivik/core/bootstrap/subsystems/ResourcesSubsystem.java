/*
 * Initializes `ResourceManager`, then creates, starts and registers a `ResourceListener` kept in a
 * field so shutdown can stop it. Shutdown stops the listener before shutting down the manager,
 * each step in its own try so one failure does not skip the other.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.resources.ResourceListener;
import com.cyvivik.core.resources.ResourceManager;

/**
 * Resources subsystem — initializes ResourceManager and starts ResourceListener.
 */
public final class ResourcesSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  /**
   * Set during init; it can be non-null even if init failed after construction, and shutdown
   * checks it before calling stop.
   */
  private ResourceListener listener;

  public ResourcesSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize Resources system
    try {
      ResourceManager.init();
      listener = new ResourceListener();
      // The listener is started before it is registered with the event registry.
      listener.start();
      ctx.getListenerRegistry().register(listener);
      LogUtil.info("Initialized Resources subsystem");
      // Reached only if every step above succeeded; any failure skips the mark and is reported as
      // a warning.
      ctx.markInitialized("Resources");
    } catch (Throwable t) {
      LogUtil.warn("[Subsystem] Failed to initialize Resources: " + t.getMessage());
    }
  }

  @Override
  public void shutdown() {
    // Stop ResourceListener
    try {
      if (listener != null) {
        listener.stop();
      }
    } catch (Throwable ignored) {}
    // Kept in a separate try so `ResourceManager` still shuts down when stopping the listener
    // throws.
    try {
      ResourceManager.shutdown();
    } catch (Throwable ignored) {}
    LogUtil.info("Shutdown Resources subsystem");
  }

  @Override
  public String getName() {
    return "Resources";
  }
}
