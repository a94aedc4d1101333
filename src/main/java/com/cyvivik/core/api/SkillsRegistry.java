package com.cyvivik.core.api;

import java.util.Collection;
import java.util.Optional;

/**
 * Minimal registry for skills so other modules can enumerate or validate skill ids.
 */
public interface SkillsRegistry {
    /**
     * Adds a skill definition to the registry.
     */
    void register(SkillDef def);

    /**
     * Removes the skill with this id.
     */
    void unregister(String id);

    /**
     * Returns every registered skill definition.
     */
    Collection<SkillDef> getAll();

    /**
     * Looks up a skill by id; the result is empty when no skill has that id.
     */
    Optional<SkillDef> get(String id);
}
