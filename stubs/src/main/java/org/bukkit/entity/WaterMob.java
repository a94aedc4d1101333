// Stand-in: Bukkit WaterMob (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** A water mob. */
public interface WaterMob {
}
