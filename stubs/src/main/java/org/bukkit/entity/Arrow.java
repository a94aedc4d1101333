// Stand-in: Bukkit Arrow (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;

/** An arrow, with who shot it. */
public class Arrow extends Entity implements Projectile {
    private Object shooter;

    public Arrow(Location location) { super(null, EntityType.ARROW, location); }

    protected Arrow(EntityType type, Location location) { super(null, type, location); }

    @Override public Object getShooter() { return shooter; }
    public void setShooter(Object shooter) { this.shooter = shooter; }
}
