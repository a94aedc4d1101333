/*
 * Initializes the moderation feature set when `moderation.enabled` is on (default true).
 * `ModerationManager` is created first and its staff chat manager is registered. The vanish, god
 * mode, maintenance and player-state managers are then created, followed by the chat control and
 * jail listeners, which receive their managers directly. `ListenersSubsystem` later looks several
 * of these up through `getInstance()`. Shutdown stops the moderation and jail managers if they
 * exist, and the maintenance manager unconditionally.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.PlayerStateManager;
import com.cyvivik.core.moderation.chat.ChatControlManager;
import com.cyvivik.core.moderation.chat.ChatListener;
import com.cyvivik.core.moderation.jail.JailListener;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.playercontrol.GodModeManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager;
import com.cyvivik.core.moderation.server.MaintenanceManager;

/**
 * Moderation subsystem — initializes moderation, jails, chat control,
 * player state, vanish, god mode, and server maintenance.
 */
public final class ModerationSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public ModerationSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Returning here leaves every moderation singleton uncreated, which is why shutdown
    // null-checks its instances.
    if (!CoreConfig.getBoolean("moderation.enabled", true)) {
      LogUtil.info("Moderation disabled; skipping registration");
      return;
    }
    // Initialize moderation subsystem
    ModerationManager.init(ctx.getPlugin());
    // Relies on `ModerationManager.init` having just created the instance that `getInstance()`
    // returns.
    ctx.getListenerRegistry().register(ModerationManager.getInstance().getStaffChatManager());
    
    // Initialize supporting managers
    new PlayerStateManager(ctx.getPlugin());
    VanishManager.init(ctx.getPlugin());
    GodModeManager.init(ctx.getPlugin());
    MaintenanceManager.init(ctx.getPlugin());
    
    // Fetched after the other managers are set up, and passed straight into the chat listener.
    ChatControlManager chatControlManager = ChatControlManager.getInstance();

    ctx.getListenerRegistry().register(new ChatListener(chatControlManager));
    
    // Initialize jail system and register jail listener
    JailManager jailManager = JailManager.init(ctx.getPlugin());
    ctx.getListenerRegistry().register(new JailListener(jailManager, ctx.getPlugin()));

    // Reaching this line means the flag was already read as true above.
    LogUtil.info("Loaded ModerationConfig: enabled=" + CoreConfig.getBoolean("moderation.enabled", true));
    LogUtil.info("Initialized Moderation subsystem");
  }

  @Override
  public void shutdown() {
    // Shutdown moderation subsystem
    if (ModerationManager.getInstance() != null) {
      ModerationManager.getInstance().shutdown();
    }
    if (JailManager.getInstance() != null) {
      JailManager.getInstance().shutdown();
    }
    // Unlike the two calls above, this runs without an instance check, even when moderation was
    // disabled at init.
    MaintenanceManager.shutdown();
    LogUtil.info("Shutdown Moderation subsystem");
  }

  @Override
  public String getName() {
    return "Moderation";
  }
}
