// Stand-in: Bukkit ServicePriority (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
