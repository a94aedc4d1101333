// Stand-in: Bukkit Action (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.block;

/** The kind of click of a PlayerInteractEvent. */
public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
