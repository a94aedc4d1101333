// Stand-in: Bukkit DisplaySlot (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scoreboard;

/**
 * Bukkit also has per-team sidebar slots.
 */
public enum DisplaySlot { SIDEBAR, PLAYER_LIST, BELOW_NAME }
