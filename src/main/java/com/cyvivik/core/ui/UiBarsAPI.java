/*
 * Static entry point owning the action bar bus, the boss bar hub and the repeating resource bar
 * task. Until init runs, and after shutdown, sendActionBar does nothing and showBossBar returns
 * null. shutdown stops the resource task, clears contributors, hides every online player's boss
 * bars and stops the bus. reload rereads config and forces boss bar ordering to be re-applied for
 * each online player.
 */
package com.cyvivik.core.ui;

import com.cyvivik.core.logging.LogUtil;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class UiBarsAPI {
    private static volatile ActionBarBus actionBarBus;
    private static volatile BossBarHub bossBarHub;
    /**
     * -1 while the resource task is not scheduled; startResourceBarTask checks it to avoid
     * starting a second one.
     */
    private static int resourceBarTaskId = -1;

    private UiBarsAPI() {}

    public static void init() {
        // A failed config load is logged but does not stop the bus and hub from starting.
        try { UiBarsConfig.load(); } catch (Throwable t) { LogUtil.error("[UIBars] Failed to load config: " + t.getMessage(), t); }
        actionBarBus = new ActionBarBus();
        actionBarBus.init();
        bossBarHub = new BossBarHub();
        startResourceBarTask();
    }

    public static void shutdown() {
        stopResourceBarTask();
        ResourceBarAPI.clear();
        try {
            if (bossBarHub != null) {
                for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                    bossBarHub.hideAll(p);
                }
            }
        } catch (Throwable ignored) {}
        try { if (actionBarBus != null) actionBarBus.shutdown(); } catch (Throwable ignored) {}
        actionBarBus = null;
        bossBarHub = null;
    }

    public static void reload() {
        UiBarsConfig.reload();
        // Force re-apply ordering for all online players
        if (bossBarHub != null) {
            for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                bossBarHub.refreshOrdering(p);
            }
        }
    }

    public static boolean isEnabled() { return UiBarsConfig.isEnabled(); }

    public static ActionBarBus getActionBarBus() { return actionBarBus; }
    public static BossBarHub getBossBarHub() { return bossBarHub; }

    private static void startResourceBarTask() {
        if (resourceBarTaskId != -1) return;
        // Runs the resource task every 20 server ticks after a 20-tick delay, under the plugin
        // looked up by name.
        resourceBarTaskId = Bukkit.getScheduler().runTaskTimer(
                Bukkit.getPluginManager().getPlugin("RunestoneCore"),
                new ResourceBarTask(), 20L, 20L).getTaskId();
    }

    private static void stopResourceBarTask() {
        if (resourceBarTaskId != -1) {
            Bukkit.getScheduler().cancelTask(resourceBarTaskId);
            resourceBarTaskId = -1;
        }
    }

    public static void sendActionBar(Player player, ActionBarChannel channel, String text, int durationTicksOverride) {
        if (actionBarBus != null) actionBarBus.send(player, channel, text, durationTicksOverride);
    }

    public static BossBarHandle showBossBar(Player player, BossBarChannel channel, Component title, double progress,
                                            BossBar.Color color, BossBar.Overlay overlay) {
        return bossBarHub != null ? bossBarHub.show(player, channel, title, progress, color, overlay) : null;
    }
}
