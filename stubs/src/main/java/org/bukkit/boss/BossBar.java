// Stand-in: Bukkit BossBar (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.boss;

/** Bukkit's own boss bar type; the project only names it as a return type. */
public interface BossBar {
}
