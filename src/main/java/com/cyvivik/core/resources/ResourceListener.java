/*
 * Hooks player join and world change to prepare resource state and apply HUD safety rules. On join
 * it first loads the player's cached resource state. Then, for players with no saved data, it
 * seeds the HUD preference from the HUD config default, and last it checks the game mode. A world
 * change only repeats the game-mode check, which moves creative or spectator players without the
 * bypass permission to the configured mode when enabled.
 */
package com.cyvivik.core.resources;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.hud.ResourceHudConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.player.PlayerDataStorage;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Resources event integrations (join/world/quit).
 */
public class ResourceListener implements Listener {

    /**
     * Lifecycle hooks that do no work; all behaviour runs in the event handlers.
     */
    public void start() {
        // no-op
    }

    public void stop() {
        // no-op
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // Ensures the player's resource state is loaded via ResourceManager
        ResourceManager.getMax(p, ResourceType.MANA);

        // Default HUD resources preference for new players (only when no save exists yet)
        try {
            // Any failure while checking storage or writing the preference is swallowed, so the
            // join still reaches the game-mode check.
            if (!PlayerDataStorage.exists(p.getUniqueId())) {
                CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
                cp.setHudResourcesEnabled(ResourceHudConfig.defaultEnabled());
            }
        } catch (Throwable ignored) {
        }

        enforceSurvivalHudIfConfigured(p, "join");
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        enforceSurvivalHudIfConfigured(p, "world_change");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
    }

    private static void enforceSurvivalHudIfConfigured(Player p, String reasonTag) {
        boolean enabled = CoreConfig.getBoolean("hud.safety.enforce_survival_mode.enabled", false);
        // Enforcement is off by default; nothing is checked unless the config turns it on.
        if (!enabled) return;

        String bypassPerm = CoreConfig.getString(
                "hud.safety.enforce_survival_mode.bypass_permission",
                "runestonecore.hud.bypass_gamemode_enforce"
        );

        // A null or blank permission setting turns the bypass off, so every player is subject to
        // enforcement.
        if (bypassPerm != null && !bypassPerm.isBlank() && p.hasPermission(bypassPerm)) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("[HUD] Bypass gamemode enforcement for " + p.getName() + " (reason=" + reasonTag + ")");
            }
            return;
        }

        GameMode gm = p.getGameMode();
        // Only creative and spectator are changed; survival and adventure players are left alone.
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            String modeStr = CoreConfig.getString("hud.safety.enforce_survival_mode.mode", "SURVIVAL");
            GameMode target = parseTargetMode(modeStr);
            if (target == null || target == gm) return;

            try {
                // Errors from the mode change are logged as warnings instead of reaching the
                // event.
                p.setGameMode(target);
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.debug("[HUD] Enforced gamemode for " + p.getName() + ": " + gm + " -> " + target + " (reason=" + reasonTag + ")");
                }
            } catch (Throwable t) {
                LogUtil.warn("[HUD] Failed to enforce gamemode for " + p.getName() + ": " + t.getMessage());
            }
        }
    }

    private static GameMode parseTargetMode(String s) {
        // Returns ADVENTURE only for that name, in any case. Blank, unknown or other mode names
        // become SURVIVAL, so "creative" in config still yields SURVIVAL.
        if (s == null || s.isBlank()) return GameMode.SURVIVAL;
        String v = s.trim().toUpperCase(Locale.ROOT);
        if ("SURVIVAL".equals(v)) return GameMode.SURVIVAL;
        if ("ADVENTURE".equals(v)) return GameMode.ADVENTURE;
        return GameMode.SURVIVAL;
    }
}
