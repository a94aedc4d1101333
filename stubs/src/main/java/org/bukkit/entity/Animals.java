// Stand-in: Bukkit Animals (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** A passive animal. */
public interface Animals extends Ageable {
}
