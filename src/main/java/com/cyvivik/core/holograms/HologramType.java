/*
 * Kinds of hologram: fixed text lines, or lines filled from a leaderboard.
 */
package com.cyvivik.core.holograms;

public enum HologramType { STATIC, LEADERBOARD }
