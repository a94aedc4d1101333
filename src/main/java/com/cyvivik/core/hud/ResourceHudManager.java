/*
 * Drives a per-player mana HUD from a repeating task: init starts a timer through TaskRegistry,
 * and each tick reads the configured mode and pushes mana as a bossbar, an actionbar line, or
 * both. Bossbar handles live in manaBars keyed by player UUID, so the first update creates a bar
 * through UiBarsAPI and later ticks update it in place; hide and hideAll remove handles from that
 * map. shutdown hides every bar and cancels the timer, and reload runs shutdown, init and a
 * bossbar ordering refresh in that order. Settings are re-read from ResourceHudConfig on each
 * tick.
 */
package com.cyvivik.core.hud;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.resources.ResourceManager;
import com.cyvivik.core.resources.ResourceType;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.ui.ActionBarChannel;
import com.cyvivik.core.ui.BossBarChannel;
import com.cyvivik.core.ui.BossBarHandle;
import com.cyvivik.core.ui.BossBarHub;
import com.cyvivik.core.ui.UiBarsAPI;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages the player resource HUD (bossbars and optional actionbar strings) for an MMORPG flow.
 *  - Renders Mana as a bossbar (BLUE by default).
 *  - Optionally pushes an actionbar summary with textual bars (mana only).
 *  - Polls ResourceManager/PlayerDataManager at a configurable tick interval.
 */
public final class ResourceHudManager {

    /**
     * volatile makes the latest value visible across threads; while set, init returns early and no
     * second timer is started.
     */
    private static volatile boolean initialized = false;
    /**
     * -1 means no timer is scheduled; shutdown checks it before cancelling.
     */
    private static int updateTaskId = -1;

    // Active mana bossbar handle per player
    private static final Map<UUID, BossBarHandle> manaBars = new ConcurrentHashMap<>();

    private ResourceHudManager() { }

    /** Initialize resources HUD. */
    public static void init() {
        if (initialized) return;
        // The enabled check comes before the flag is set, so a disabled HUD leaves initialized
        // false and a later init or reload can still start it.
        if (!ResourceHudConfig.isEnabled()) return;
        initialized = true;
        startUpdateTask();
        LogUtil.info("Resource HUD initialized (mode=" + ResourceHudConfig.mode() + ")");
    }

    public static void shutdown() {
        hideAll();
        if (updateTaskId != -1) {
            TaskRegistry.getInstance().cancel(updateTaskId);
            updateTaskId = -1;
        }
        // Cleared after cancelling so the next init schedules a new timer.
        initialized = false;
    }

    public static void reload() {
        shutdown();
        init();
        // Runs even when init returned early because the HUD is disabled, since it only reapplies
        // hub ordering for online players.
        refreshAllOrdering();
    }

    // ——— Update loop ———
    private static void startUpdateTask() {
        // The same interval is the initial delay and the period, so the first update comes one
        // interval after start; e.g. 10 ticks means half a second at 20 tps.
        long interval = Math.max(1, ResourceHudConfig.updateIntervalTicks());
        updateTaskId = TaskRegistry.getInstance().runTaskTimer(ResourceHudManager::tick, interval, interval);
    }

    private static void tick() {
        // Drop bars of players who are no longer online so a rejoin gets a fresh bar.
        BossBarHub hub = UiBarsAPI.getBossBarHub();
        // Removing entries through hide while iterating keySet is allowed on a ConcurrentHashMap,
        // whose iterators do not throw ConcurrentModificationException.
        for (UUID id : manaBars.keySet()) {
            if (Bukkit.getPlayer(id) != null) continue;
            hide(id, BossBarChannel.RESOURCE_MANA);
            if (hub != null) hub.forget(id);
        }
        // This check follows the cleanup so bars of departed players are still released while the
        // HUD is switched off in config.
        if (!ResourceHudConfig.isEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
            // Respect per-player HUD toggle if configured
            if (ResourceHudConfig.perPlayerToggle() && !cp.isHudResourcesEnabled()) {
                // Hiding here, rather than only skipping, removes a bar that was shown before the
                // player turned the HUD off.
                hide(p.getUniqueId(), BossBarChannel.RESOURCE_MANA);
                continue;
            }

            // Mode is re-read for every player on every tick, so a config change switches display
            // style without restarting the task.
            switch (ResourceHudConfig.mode()) {
                case BOSSBAR -> updateBossbars(p);
                case ACTIONBAR -> updateActionbar(p);
                case BOTH -> {
                    updateBossbars(p);
                    updateActionbar(p);
                }
            }
        }
    }

    private static void updateBossbars(Player p) {
        // Mana bar
        if (ResourceHudConfig.Bossbar.mana().enabled())
            updateOneBossbar(p, ResourceType.MANA, BossBarChannel.RESOURCE_MANA, ResourceHudConfig.Bossbar.mana());
        else
            hide(p.getUniqueId(), BossBarChannel.RESOURCE_MANA);
    }

    private static void updateOneBossbar(Player p, ResourceType type, BossBarChannel channel,
                                         ResourceHudConfig.Bossbar.Entry cfg) {
        int cur = ResourceManager.getCurrent(p, type);
        // max is floored at 1 so the division below never divides by zero.
        int max = Math.max(1, ResourceManager.getMax(p, type));
        // Progress is clamped to 0..1; e.g. cur 150 with max 100 gives 1.5, stored as 1.0, and a
        // negative cur gives 0.0.
        double progress = Math.max(0.0, Math.min(1.0, cur / (double) max));

        // hide rules
        if ((!cfg.showWhenFull() && cur >= max) || (cfg.hideWhenZero() && cur <= 0)) {
            // With show_when_full false a bar at cur >= max is removed, and with hide_when_zero
            // true a bar at cur <= 0 is removed; because the handle leaves the map, the next
            // visible tick creates a new bar.
            hide(p.getUniqueId(), channel);
            return;
        }

        // Placeholders are substituted before MiniMessage parsing, so the numbers sit inside any
        // tags in the title; <pct> for 37 of 120 is round(30.83) = 31.
        String titleStr = cfg.title()
                .replace("<current>", String.valueOf(cur))
                .replace("<max>", String.valueOf(max))
                .replace("<pct>", String.valueOf((int)Math.round(progress * 100.0)));
        Component title = MiniMessage.miniMessage().deserialize(titleStr);

        BossBar.Color color = safeColor(cfg.color());
        BossBar.Overlay overlay = safeOverlay(cfg.overlay());

        // An existing handle is updated in place; if showBossBar returns null nothing is stored
        // and creation is retried next tick.
        BossBarHandle handle = manaBars.get(p.getUniqueId());
        if (handle == null) {
            handle = UiBarsAPI.showBossBar(p, channel, title, progress, color, overlay);
            if (handle != null) manaBars.put(p.getUniqueId(), handle);
        } else {
            handle.update(title, progress, color, overlay);
        }
    }

    private static void updateActionbar(Player p) {
        if (!ResourceHudConfig.Actionbar.enabled()) return;

        // Gather
        int mana = ResourceManager.getCurrent(p, ResourceType.MANA);
        int manaMax = Math.max(1, ResourceManager.getMax(p, ResourceType.MANA));
        // Not clamped, so mana above max yields a percentage over 100, e.g. 130 of 100 gives 130.
        int manaPct = (int)Math.round((mana / (double) manaMax) * 100.0);

        // User-defined format
        String line = ResourceHudConfig.Actionbar.format()
                .replace("<mana>", String.valueOf(mana))
                .replace("<mana_max>", String.valueOf(manaMax))
                .replace("<mana_pct>", String.valueOf(manaPct));

        // Optional inline textual bars
        if (ResourceHudConfig.Actionbar.barsEnabled() && ResourceHudConfig.Actionbar.appendBars()) {
            // The bar is appended only when both bars.enabled and bars.append_bars are true; with
            // an empty format the line then starts with the separator.
            String barMana = makeBar(mana, manaMax, ResourceHudConfig.Actionbar.barsWidth(),
                    ResourceHudConfig.Actionbar.barsFilledChar(),
                    ResourceHudConfig.Actionbar.barsEmptyChar(),
                    ResourceHudConfig.Actionbar.manaPrefix(),
                    ResourceHudConfig.Actionbar.manaSuffix());
            line += ResourceHudConfig.Actionbar.separator() + barMana;
        }

        ActionBarChannel ch = parseChannel(ResourceHudConfig.Actionbar.channel());
        UiBarsAPI.sendActionBar(p, ch, line, ResourceHudConfig.Actionbar.durationTicks());
    }

    private static String makeBar(int cur, int max, int width, String filled, String empty,
                                  String pre, String post) {
        // Filled cells are cur/max of width, rounded and clamped to 0..width; e.g. 37 of 120 at
        // width 14 gives round(4.32) = 4 filled and 10 empty cells.
        int fill = Math.max(0, Math.min(width, (int)Math.round((cur / (double)max) * width)));
        StringBuilder sb = new StringBuilder();
        sb.append(pre);
        for (int i = 0; i < width; i++) sb.append(i < fill ? filled : empty);
        sb.append(post);
        return sb.toString();
    }

    /**
     * Null or unknown names fall back to RESOURCE, matching the config default.
     */
    private static ActionBarChannel parseChannel(String s) {
        if (s == null) return ActionBarChannel.RESOURCE;
        try { return ActionBarChannel.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return ActionBarChannel.RESOURCE; }
    }

    // ——— Helpers ———
    private static BossBar.Color safeColor(String name) {
        // Unknown or null names fall back to WHITE, which differs from the config default BLUE.
        try { return BossBar.Color.valueOf(name.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return BossBar.Color.WHITE; }
    }
    private static BossBar.Overlay safeOverlay(String name) {
        try { return BossBar.Overlay.valueOf(name.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return BossBar.Overlay.PROGRESS; }
    }

    private static void hide(UUID playerId, BossBarChannel channel) {
        // Removing before hiding takes the handle out of the map even if hide throws; errors are
        // swallowed so one failing bar cannot stop the tick loop.
        BossBarHandle h = manaBars.remove(playerId);
        if (h != null) {
            try { h.hide(); } catch (Throwable ignored) {}
        }
    }

    public static void hideAll() {
        // Errors from individual bars are ignored so the rest are still hidden before the map is
        // cleared.
        for (BossBarHandle h : manaBars.values()) {
            try { h.hide(); } catch (Throwable ignored) {}
        }
        manaBars.clear();
    }

    /** Re-applies bossbar hub ordering for all online players. */
    public static void refreshAllOrdering() {
        // Any failure from the hub is swallowed, so callers such as reload never see an exception
        // from here.
        try {
            BossBarHub hub = UiBarsAPI.getBossBarHub();
            if (hub == null) return;
            for (Player p : Bukkit.getOnlinePlayers()) hub.refreshOrdering(p);
        } catch (Throwable ignored) {}
    }
}
