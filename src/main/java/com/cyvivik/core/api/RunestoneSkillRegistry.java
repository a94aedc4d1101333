package com.cyvivik.core.api;

import java.util.Collection;

/**
 * Skill registry service providing read-only metadata about available skills.
 */
public interface RunestoneSkillRegistry {

    /**
     * Lightweight skill descriptor exposed via the service API.
     *
     * @param id           unique skill identifier
     * @param displayName  user-facing skill name
     * @param maxLevel     maximum achievable level for the skill
     */
    record SkillInfo(String id, String displayName, int maxLevel) {}

    /**
     * @return collection of registered skills (empty if none)
     */
    Collection<SkillInfo> getSkills();
}
