/*
 * Lets a caller keep updating or hiding one channel's boss bar for one player without holding the
 * Player object. Each call looks the player up again by UUID and does nothing while they are
 * offline; otherwise it forwards to the hub that created the handle.
 */
package com.cyvivik.core.ui;

import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class BossBarHandle {
    private final UUID playerId;
    private final BossBarChannel channel;
    private final BossBarHub hub;

    BossBarHandle(UUID playerId, BossBarChannel channel, BossBarHub hub) {
        this.playerId = playerId;
        this.channel = channel;
        this.hub = hub;
    }

    public void update(Component title, double progress, BossBar.Color color, BossBar.Overlay overlay) {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline()) return;
        hub.update(p, channel, title, progress, color, overlay);
    }

    public void hide() {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline()) return;
        hub.hide(p, channel);
    }

    public BossBarChannel getChannel() { return channel; }
}
