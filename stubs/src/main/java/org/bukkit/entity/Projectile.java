// Stand-in: Bukkit Projectile (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** Something shot by someone. */
public interface Projectile {
    Object getShooter();
}
