/*
 * Declares the combat level-up event, which carries the player, the level reached and the total
 * combat XP at that moment. It is fired when awarded XP raises a player's level and is handled by
 * listeners that react to level changes.
 */
package com.cyvivik.core.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class CombatEvents {

    /**
     * Static handler list returned by both getHandlers and getHandlerList, as Bukkit requires for
     * registering listeners.
     */
    private static final HandlerList handlers = new HandlerList();

    public static class CombatLevelUpEvent extends Event {
        private final Player player;
        private final int newLevel;
        private final long totalXp;

        public CombatLevelUpEvent(Player player, int newLevel, long totalXp) {
            this.player = player;
            this.newLevel = newLevel;
            this.totalXp = totalXp;
        }

        public Player getPlayer() { return player; }
        public int getNewLevel() { return newLevel; }
        public long getTotalXp() { return totalXp; }

        @NotNull
        @Override
        public HandlerList getHandlers() { return handlers; }

        @NotNull
        public static HandlerList getHandlerList() { return handlers; }
    }
}
