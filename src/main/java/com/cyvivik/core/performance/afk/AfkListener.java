package com.cyvivik.core.performance.afk;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds player activity into AfkManager and cancels spawns that it suppresses near AFK players.
 *
 * Activity handlers run at MONITOR and also see cancelled events: a player whose move or chat was
 * blocked (frozen, muted) was still at the keyboard.
 */
public final class AfkListener implements Listener {

    /**
     * Starts the idle clock on join; AfkManager counts a player with no recorded activity as
     * active on every check, so without this a player who never moved would never become AFK.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        record(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent event) {
        record(event.getPlayer());
    }

    /**
     * Runs on the chat thread; AfkManager keeps its state in concurrent collections.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        record(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        record(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        AfkManager manager = AfkManager.getInstance();
        if (manager != null) manager.clearPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        AfkManager manager = AfkManager.getInstance();
        if (manager == null) return;
        if (manager.shouldSuppressSpawn(event.getEntity().getLocation(), event.getEntity(), event.getSpawnReason())) {
            event.setCancelled(true);
        }
    }

    private void record(Player player) {
        AfkManager manager = AfkManager.getInstance();
        if (manager != null) manager.recordActivity(player);
    }
}
