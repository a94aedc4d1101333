/*
 * Clears a leaving player's incoming and outgoing requests at MONITOR priority, after other quit
 * handlers, while the feature is enabled.
 */
package com.cyvivik.core.teleport.request;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TpaListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        if (!TpaConfig.isEnabled()) return;
        TpaManager.onQuit(e.getPlayer().getUniqueId());
    }
}
