package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.player.PlayerDataStorage;

/**
 * PlayerData subsystem — initializes PlayerDataStorage and PlayerDataManager.
 */
public final class PlayerDataSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public PlayerDataSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Initialize player data storage and manager
    PlayerDataStorage.init(ctx.getPlugin());
    PlayerDataManager.init();
    LogUtil.info("Initialized PlayerData subsystem");
  }

  @Override
  public void shutdown() {
    // Shut down player data manager, then storage
    PlayerDataManager.shutdown();
    PlayerDataStorage.shutdown();
    LogUtil.info("Shutdown PlayerData subsystem");
  }

  @Override
  public String getName() {
    return "PlayerData";
  }
}
