package com.cyvivik.core.api;

import java.util.UUID;

/**
 * Read-only view of a skill's XP.
 */
public interface SkillProgressProvider {

    /**
     * Returns total XP for the given player for this skill.
     *
     * @param playerId player UUID
     * @return total XP
     */
    long getTotalXp(UUID playerId);
}
