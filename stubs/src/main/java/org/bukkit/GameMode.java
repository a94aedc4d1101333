// Stand-in: Bukkit GameMode (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
