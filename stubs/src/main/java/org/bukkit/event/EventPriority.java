// Stand-in: Bukkit EventPriority (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
