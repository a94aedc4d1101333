// Stand-in: Bukkit LivingEntity (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.PlayerInventory;

/** An entity with health, attributes and equipment. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final PlayerInventory equipmentStore;
    private double health;
    private Player killer;
    private boolean dead;
    private Component lastDeathMessage;

    public LivingEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
        this.equipmentStore = new PlayerInventory(this);
        this.health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Creates an instance with the type's default for any attribute asked for, so this never
        // gives null, where Bukkit returns null for an attribute the entity does not have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.defaultFor(getType())));
    }

    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    public double getHealth() { return health; }

    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", was " + value);
        }
        health = value;
        if (value <= 0 && !dead) standin.Host.die(this);
    }

    /** Sets health without the death check (used by the host's damage and respawn flow). */
    public void setHealthDirect(double value) { health = value; }

    public EntityEquipment getEquipment() { return new EntityEquipment(inventoryForEquipment()); }

    protected PlayerInventory inventoryForEquipment() { return equipmentStore; }

    public Player getKiller() { return killer; }
    public void setKiller(Player value) { killer = value; }

    @Override public boolean isDead() { return dead || super.isDead(); }
    public void setDead(boolean value) { dead = value; }

    /** Deals damage through the host's damage events. */
    public void damage(double amount) { standin.Host.damage(this, amount, null); }
    public void damage(double amount, Entity source) { standin.Host.damage(this, amount, source); }

    public CombatTracker getCombatTracker() { return new CombatTracker(lastDeathMessage); }
    public void setLastDeathMessage(Component message) { lastDeathMessage = message; }

    /**
     * Players get 1.8 and every other living type a fixed 1.9, unlike Bukkit's per-mob heights.
     */
    @Override public double getHeight() { return getType() == EntityType.PLAYER ? 1.8 : 1.9; }

    /** What a living entity remembers of its last death. */
    public static final class CombatTracker {
        private final Component deathMessage;

        CombatTracker(Component deathMessage) { this.deathMessage = deathMessage; }

        public Component getDeathMessage() { return deathMessage == null ? Component.empty() : deathMessage; }
    }
}
