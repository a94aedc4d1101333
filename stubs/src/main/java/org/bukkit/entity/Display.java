// Stand-in: Bukkit Display (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Color;

/** A display entity (text or item). */
public interface Display {
    /** How a display turns towards viewers. */
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    void setBillboard(Billboard billboard);

    Billboard getBillboard();

    /**
     * These setters store nothing in this stub.
     */
    default void setViewRange(float range) { }

    default void setInterpolationDuration(int ticks) { }

    default void setTeleportDuration(int ticks) { }

    default void setBackgroundColor(Color color) { }
}
