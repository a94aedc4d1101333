// Stand-in: Paper TameableDeathMessageEvent (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.event.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

/** A tamed animal died; unless cancelled, its owner is sent the death message. */
public class TameableDeathMessageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private Component deathMessage;
    private boolean cancelled;

    public TameableDeathMessageEvent(LivingEntity tameable, Component deathMessage) {
        super(tameable);
        this.deathMessage = deathMessage;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
