// Stand-in: Bukkit Entity (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** Anything placed in a world: position, persistent data, flags. */
public class Entity implements Nameable {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final Set<String> metadata = new HashSet<>();
    private Component customName;
    private boolean removed;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean persistent = true;
    private boolean customNameVisible;
    private int ticksLived;
    private int fireTicks;

    public Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId == null ? UUID.randomUUID() : uniqueId;
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }
    public Server getServer() { return getWorld() == null ? org.bukkit.Bukkit.getServer() : getWorld().getServer(); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** Moves without events (used by the host after events allowed a move). */
    public void setLocationDirect(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld() && !removed) {
            if (from != null) from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
    }

    public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null) return false;
        setLocationDirect(to);
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    public void remove() {
        removed = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed && !isDead(); }
    protected boolean isRemoved() { return removed; }
    protected void setRemoved(boolean value) { removed = value; }

    public boolean hasMetadata(String key) { return metadata.contains(key); }
    /** Marks an entity with a metadata key (the stand-in keeps keys only). */
    public void addMetadataKey(String key) { metadata.add(key); }

    public int getTicksLived() { return ticksLived; }
    /**
     * Ticks lived grow only through this call; nothing here counts server ticks the way Bukkit's
     * own entities do.
     */
    public void tickLived() { ticksLived++; }
    public void setTicksLived(int value) { ticksLived = value; }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean value) { customNameVisible = value; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    /** The entity's name as text: custom name, else its type name. */
    public Component name() { return customName != null ? customName : Component.text(getName()); }

    /**
     * Ignores any custom name and builds text from the type, so ZOMBIE_VILLAGER gives "Zombie
     * villager"; Bukkit returns the custom name when one is set.
     */
    public String getName() {
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean value) { glowing = value; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean value) { silent = value; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean value) { gravity = value; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean value) { persistent = value; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    /**
     * A fixed height of 1.0 for every type, where Bukkit reports each entity's real bounding-box
     * height.
     */
    public double getHeight() { return 1.0; }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Entity e && e.uniqueId.equals(uniqueId); }

    @Override
    public int hashCode() { return uniqueId.hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + "}"; }
}
