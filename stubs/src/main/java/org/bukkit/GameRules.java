// Stand-in: Paper game rules (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

/** The world game rules the project switches. */
public enum GameRules { ADVANCE_TIME, ADVANCE_WEATHER, SPAWN_MOBS, SPAWN_MONSTERS }
