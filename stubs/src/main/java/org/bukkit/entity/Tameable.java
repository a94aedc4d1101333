// Stand-in: Bukkit Tameable (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** A tameable animal. */
public interface Tameable {
    boolean isTamed();
}
