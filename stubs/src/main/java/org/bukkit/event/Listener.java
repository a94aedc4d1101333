// Stand-in: Bukkit Listener (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
