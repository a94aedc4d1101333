// Stand-in: Bukkit Difficulty (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
