/*
 * Reads and changes a player's XP in a skill named by id; RunestoneCoreAPI's registry-backed
 * service implements it and publishes it through Bukkit's services manager.
 */
package com.cyvivik.core.api;

import java.util.UUID;

/**
 * Adapter-based XP service for Core skills.
 */
public interface RunestoneXPService {
    long getTotalXp(UUID playerId, String skillId);
    int getLevel(UUID playerId, String skillId);
    boolean addXp(UUID playerId, String skillId, long amount, String reason);
    boolean setTotalXp(UUID playerId, String skillId, long totalXp, String reason);
}
