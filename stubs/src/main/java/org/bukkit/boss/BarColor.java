// Stand-in: Bukkit BarColor (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
