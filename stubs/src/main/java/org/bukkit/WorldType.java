// Stand-in: Bukkit WorldType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

/**
 * Bukkit also has LARGE_BIOMES and AMPLIFIED.
 */
public enum WorldType { NORMAL, FLAT }
