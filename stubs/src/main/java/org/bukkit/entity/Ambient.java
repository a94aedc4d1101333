// Stand-in: Bukkit Ambient (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** An ambient mob. */
public interface Ambient {
}
