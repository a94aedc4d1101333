// Stand-in: Bukkit Trident (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown trident. */
public class Trident extends Arrow {
    /**
     * A trident counts as an Arrow in this stub, unlike Bukkit, where Trident and Arrow are
     * separate kinds of AbstractArrow.
     */
    public Trident(Location location) { super(EntityType.TRIDENT, location); }
}
