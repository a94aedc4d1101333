package com.cyvivik.core.api;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable descriptor for a Core skill exposed through the API.
 */
public final class SkillDef {

    private final String id;
    private final String displayName;
    private final int maxLevel;
    private final SkillProgressProvider provider;
    private final AddXpMutator addXpMutator;
    private final SetTotalXpMutator setTotalXpMutator;

    /** Default max level. */
    public SkillDef(String id, String displayName, SkillProgressProvider provider) {
        // Skills built with this constructor cap at level 99 and are read-only, because both
        // mutators are null.
        this(id, displayName, 99, provider, null, null);
    }

    /** Explicit max level. */
    public SkillDef(String id, String displayName, int maxLevel, SkillProgressProvider provider) {
        this(id, displayName, maxLevel, provider, null, null);
    }

    /**
     * Full constructor including optional mutators.
     *
     * @param id unique skill identifier
     * @param displayName human-readable name
     * @param maxLevel maximum level (at least 1)
     * @param provider read-only progress provider
     * @param addXpMutator optional mutator to add XP
     * @param setTotalXpMutator optional mutator to set total XP
     */
    public SkillDef(String id,
                    String displayName,
                    int maxLevel,
                    SkillProgressProvider provider,
                    AddXpMutator addXpMutator,
                    SetTotalXpMutator setTotalXpMutator) {
        // The id is lowercased with the default locale, but lookups use Locale.ROOT, so under some
        // locales a registered id may never match.
        this.id = Objects.requireNonNull(id, "id").trim().toLowerCase();
        this.displayName = Objects.requireNonNull(displayName, "displayName").trim();
        // A max level of 0 or below is raised to 1, so every skill has at least one level.
        this.maxLevel = Math.max(1, maxLevel);
        this.provider = Objects.requireNonNull(provider, "provider");
        // The mutators may be null; the XP service then reports writes as not applied instead of
        // throwing.
        this.addXpMutator = addXpMutator;
        this.setTotalXpMutator = setTotalXpMutator;
    }

    /**
     * @return unique skill identifier (lowercase)
     */
    public String getId() {
        return id;
    }

    /**
     * @return human-friendly skill name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return progress provider for the skill
     */
    public SkillProgressProvider getProvider() {
        return provider;
    }

    /**
     * @return configured maximum level
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Mutator to add XP using domain-specific logic.
     */
    @FunctionalInterface
    public interface AddXpMutator {
        /**
         * Add XP to a player's skill.
         *
         * @param playerId target player
         * @param amount XP to add (positive)
         * @param reason reason for the change
         * @return {@code true} if mutation applied
         */
        boolean add(UUID playerId, long amount, String reason);
    }

    /**
     * Mutator to set total XP directly.
     */
    @FunctionalInterface
    public interface SetTotalXpMutator {
        /**
         * Set a player's total XP for this skill.
         *
         * @param playerId target player
         * @param totalXp new total XP (absolute)
         * @param reason reason for the change
         * @return {@code true} if mutation applied
         */
        boolean set(UUID playerId, long totalXp, String reason);
    }

    /**
     * @return AddXP mutator or null if not writeable
     */
    public AddXpMutator getAddXpMutator() {
        return addXpMutator;
    }

    /**
     * @return SetTotalXP mutator or null if not writeable
     */
    public SetTotalXpMutator getSetTotalXpMutator() {
        return setTotalXpMutator;
    }
}
