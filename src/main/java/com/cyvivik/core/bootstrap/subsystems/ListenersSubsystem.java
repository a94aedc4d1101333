/*
 * Registers the plugin's Bukkit event listeners with the context's listener registry and defines
 * an inline listener that advances kill-mob quest progress. Some listeners are registered
 * unconditionally, and others only when a config flag is on. The moderation managers are
 * registered only if their singletons already exist, so this subsystem depends on
 * `ModerationSubsystem` having run first. The quest handler reads quest definitions from the main
 * config on every mob death and writes progress into the killer's `CorePlayer` preferences, then
 * marks that player's data dirty.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.devflat.DevFlatManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.listeners.ModerationListener;
import com.cyvivik.core.listeners.PlayerConnectionListener;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.PlayerStateManager;
import com.cyvivik.core.moderation.playercontrol.GodModeManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager;
import com.cyvivik.core.moderation.server.MaintenanceManager;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.worldrules.WorldRuleConfig;
import com.cyvivik.core.worldrules.WorldRuleListener;
import com.cyvivik.core.worldrules.WorldRuleManager;

import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Listeners subsystem — registers Bukkit event listeners.
 */
public final class ListenersSubsystem implements CoreSubsystem {

  private final BootstrapContext ctx;

  public ListenersSubsystem(BootstrapContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void init() {
    // Register core listeners
    ctx.getListenerRegistry().register(new PlayerConnectionListener());
    
    // Register moderation module
    if (CoreConfig.getBoolean("moderation.enabled", true)) {
      // `moderation.enabled` defaults to true, so a missing key still registers the listener; the
      // same key and default are checked again below for the sub-listeners.
      ctx.getListenerRegistry().register(new ModerationListener());
    } else {
      LogUtil.info("Moderation listener disabled; skipping registration");
    }
    
    // Register world rules module
    if (WorldRuleConfig.isEnabled() && WorldRuleManager.getInstance() != null) {
      // Requires both the config flag and an existing `WorldRuleManager`, because the listener is
      // built around that instance.
      ctx.getListenerRegistry().register(new WorldRuleListener(WorldRuleManager.getInstance()));
    } else {
      LogUtil.info("WorldRules listener disabled; skipping registration");
    }
    // Registered with no config check, so it is active whenever this subsystem initializes.
    ctx.getListenerRegistry().register(new DevFlatManager());
    
    // Register moderation sub-listeners if moderation is enabled
    if (CoreConfig.getBoolean("moderation.enabled", true)) {
      // Each manager is registered only if `getInstance()` returns one at this moment.
      // `ModerationSubsystem.init` is where these are set up, so if this subsystem runs before it,
      // they are silently skipped.
      if (PlayerStateManager.getInstance() != null) {
        ctx.getListenerRegistry().register(PlayerStateManager.getInstance());
      }
      if (VanishManager.getInstance() != null) {
        ctx.getListenerRegistry().register(VanishManager.getInstance());
      }
      
      if (GodModeManager.getInstance() != null) {
        ctx.getListenerRegistry().register(GodModeManager.getInstance());
      }
      
      if (MaintenanceManager.getInstance() != null) {
        ctx.getListenerRegistry().register(MaintenanceManager.getInstance());
      }
    } else {
      LogUtil.info("Moderation sub-listeners disabled; skipping registration");
    }

    // Register quest progress listener (e.g., KILL_MOB)
    ctx.getListenerRegistry().register(new Listener() {
      // With `ignoreCancelled = true`, deaths whose event was cancelled by another handler never
      // count toward quests.
      @EventHandler(ignoreCancelled = true)
      public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Only kills credited to a player can advance a quest; environmental or mob-caused deaths
        // end here.
        if (killer == null) return;
        EntityType killedType = event.getEntityType();
        FileConfiguration cfg = ConfigManager.get();
        if (cfg == null) return;
        ConfigurationSection questsSec = cfg.getConfigurationSection("npc.quests");
        // A missing `npc.quests` section and an empty one are treated alike: nothing to track, so
        // the handler returns.
        Set<String> keys = questsSec == null ? null : questsSec.getKeys(false);
        if (keys == null || keys.isEmpty()) return;

        CorePlayer cp = PlayerDataManager.get(killer.getUniqueId());
        boolean dirty = false;
        for (String q : keys) {
          try {
            // `String.valueOf` turns a null type into the text "null", so it fails the comparison
            // below. The upper-casing makes the match case-insensitive, e.g. "kill_mob" is
            // accepted.
            String type = String.valueOf(cfg.getString("npc.quests." + q + ".type", "")).toUpperCase(Locale.ROOT);
            if (!"KILL_MOB".equals(type)) continue;
            String target = cfg.getString("npc.quests." + q + ".target", "");
            if (target == null || target.isBlank()) continue;
            EntityType targetType = null;
            // Target names are trimmed and upper-cased before lookup, e.g. " zombie " becomes
            // `ZOMBIE`. An unknown name leaves `targetType` null and the quest is skipped instead
            // of throwing.
            try { targetType = EntityType.valueOf(target.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
            if (targetType == null || targetType != killedType) continue;

            String stateKey = "quest." + q + ".state";
            // A quest with no stored state counts as AVAILABLE, so progress only advances after
            // something has set the state to ACTIVE.
            String canon = cp.getPreferences().getOrDefault(stateKey, "AVAILABLE").toUpperCase(Locale.ROOT);
            if (!"ACTIVE".equals(canon)) continue;
            int progress = 0;
            // A missing progress value starts at "0"; a non-numeric one is also treated as 0, so
            // the first counted kill stores 1.
            try { progress = Integer.parseInt(cp.getPreferences().getOrDefault("quest." + q + ".progress", "0")); } catch (NumberFormatException ignored) {}
            progress += 1;
            // Writes to the preferences map are made while holding the `CorePlayer`'s monitor.
            synchronized (cp) { cp.getPreferences().put("quest." + q + ".progress", Integer.toString(progress)); }
            // The required amount is clamped to at least 1. For example, with amount 3 and stored
            // progress "2", this kill makes progress 3, so the state flips to READY_TO_TURN_IN; an
            // amount of 0 or less behaves as 1.
            int required = Math.max(1, cfg.getInt("npc.quests." + q + ".amount", 1));
            if (progress >= required) {
              synchronized (cp) { cp.getPreferences().put(stateKey, "READY_TO_TURN_IN"); }
            }
            // Set for every ACTIVE quest matching this mob type, whether or not it completed, so
            // any progress change triggers a save.
            dirty = true;
          } catch (Throwable ignored) {}
        }
        if (dirty) {
          // Marked once after the loop, even if several quests changed, so persistence is
          // requested at most once per kill.
          PlayerDataManager.markDirty(killer.getUniqueId());
        }
      }
    });
    
    LogUtil.info("Registered core listeners: PlayerConnectionListener, ModerationListener, CooldownListener, AttributeListener, MenuListener, MobHealthListener, WorldRuleListener, ChatListener, JailListener, ScoreboardListener, SleepListener, PlayerStateManager, VanishManager, GodModeManager, MaintenanceManager");
    LogUtil.info("Registered Core listeners (legacy)");
  }

  /**
   * Nothing is unregistered here; shutdown only logs, relying on the behaviour noted below.
   */
  @Override
  public void shutdown() {
    // Bukkit automatically unregisters listeners on plugin disable.
    LogUtil.info("Unregistered Core listeners");
  }

  @Override
  public String getName() {
    return "Listeners";
  }
}
