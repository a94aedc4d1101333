// Stand-in: Bukkit TNTPrimed (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;

/** Lit TNT. */
public class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(Location location, Entity source) {
        super(null, EntityType.TNT, location);
        this.source = source;
    }

    /** The entity that lit it, or null. */
    public Entity getSource() { return source; }
}
