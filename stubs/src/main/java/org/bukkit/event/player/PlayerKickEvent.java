// Stand-in: Bukkit PlayerKickEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player is about to be kicked; cancelling keeps them online. */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Fixed in this stub; Paper lets listeners change both messages.
     */
    private final Component reason;
    private final Component leaveMessage;
    private boolean cancelled;

    public PlayerKickEvent(Player who, Component reason, Component leaveMessage) {
        super(who);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
    }

    public Component reason() { return reason; }
    public Component leaveMessage() { return leaveMessage; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
