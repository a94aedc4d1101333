// Stand-in: Bukkit BroadcastMessageEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A server-wide broadcast is about to be sent; listeners may change or cancel it. */
public class BroadcastMessageEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * No recipient set is kept here, unlike Bukkit, whose event carries one.
     */
    private Component message;
    private boolean cancelled;

    public BroadcastMessageEvent(Component message) {
        this.message = message;
    }

    public Component message() { return message; }
    public void message(Component message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
