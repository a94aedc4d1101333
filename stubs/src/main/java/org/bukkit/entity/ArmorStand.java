// Stand-in: Bukkit ArmorStand (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** An armor stand. */
public interface ArmorStand {
}
