// Stand-in: Bukkit BarStyle (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
