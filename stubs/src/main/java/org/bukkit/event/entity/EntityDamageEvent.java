// Stand-in: Bukkit EntityDamageEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity is about to take damage (no armour model: the final damage is the damage). */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * This stub returns the base damage unchanged, unlike Bukkit, which sums every applicable
     * modifier, armour included.
     */
    public double getFinalDamage() { return damage; }

    /** Only the base damage applies here, as there is no armour model. */
    public boolean isApplicable(DamageModifier modifier) { return modifier == DamageModifier.BASE; }

    public void setDamage(DamageModifier modifier, double value) {
        if (!isApplicable(modifier)) throw new UnsupportedOperationException(modifier + " is not applicable");
        damage = value;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** A step of the damage calculation. */
    public enum DamageModifier { BASE, ARMOR }

    /** Where the damage comes from. */
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, VOID, STARVATION, MAGIC, POISON,
        WITHER, CONTACT, SUFFOCATION, ENTITY_EXPLOSION, BLOCK_EXPLOSION, CUSTOM, KILL
    }
}
