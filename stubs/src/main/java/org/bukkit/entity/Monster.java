// Stand-in: Bukkit Monster (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster {
}
