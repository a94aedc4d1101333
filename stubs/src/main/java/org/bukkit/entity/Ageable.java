// Stand-in: Bukkit Ageable (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** A mob with a baby form. */
public interface Ageable {
    boolean isAdult();

    default boolean isBaby() { return !isAdult(); }
}
