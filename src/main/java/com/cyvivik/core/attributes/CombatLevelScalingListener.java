/*
 * Reapplies a player's scaled attributes as soon as a combat level-up event reaches it, so
 * attribute values follow the new level without waiting for another trigger.
 */
package com.cyvivik.core.attributes;

import com.cyvivik.core.api.events.CombatEvents.CombatLevelUpEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Listens for Combat level-up events and re-applies scaled attributes immediately.
 */
public class CombatLevelScalingListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatLevelUp(CombatLevelUpEvent event) {
        AttributeManager.applyScaledPlayerAttributes(event.getPlayer());
    }
}
