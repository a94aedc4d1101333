/*
 * Builds a snapshot of the towns.* settings through CoreConfig in load(), passing a default with
 * each read, and returns it for callers to read through its public fields. Tier radius and member
 * limits are read for tiers 1 to 3, and upgrade costs for tiers 2 and 3. The tier getters supply
 * fallbacks for any other tier. Some values are derived while loading: invite expiry in
 * milliseconds, the resolved currency id and the rank thresholds.
 */
package com.cyvivik.core.towns;

import com.cyvivik.core.config.CoreConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cached access to towns.* config values.
 */
public final class TownsConfig {
    public boolean enabled;

    // Claims and tiers
    public final Map<Integer, Integer> tierRadius = new HashMap<>(); // tier -> radius (chunks)
    public final Map<Integer, Integer> tierMaxMembers = new HashMap<>(); // tier -> max members
    public final Map<Integer, Long> tierUpgradeCost = new HashMap<>(); // target tier -> upgrade cost
    public long creationCostTier1;
    public boolean requireAdjacent;
    public int minDistanceToOtherTowns; // chunks
    public boolean preventOverlapWithPersonalClaims;

    // Invites
    public int inviteExpireMinutes;
    public long inviteExpireMs;

    // Treasury
    public String currencyId;
    public int logMaxEntries;

    // Protections
    public boolean protectBreak;
    public boolean protectPlace;
    public boolean protectContainers;
    public boolean protectDoors;
    public boolean protectButtons;
    public boolean protectRedstone;
    public boolean protectExplosions;
    // Rank thresholds for some interactions
    public TownRank containersThreshold; // default MEMBER
    public TownRank redstoneThreshold;   // default OFFICER

    public static TownsConfig load() {
        TownsConfig cfg = new TownsConfig();
        cfg.enabled = CoreConfig.getBoolean("towns.enabled", true);

        // Invites
        cfg.inviteExpireMinutes = CoreConfig.getInt("towns.invites.expires-minutes", 10);
        // The 60L literal makes the product long, so large minute counts do not overflow int; the
        // default of 10 gives 600000 ms.
        cfg.inviteExpireMs = cfg.inviteExpireMinutes * 60L * 1000L;

        // Creation and tiers
        cfg.creationCostTier1 = CoreConfig.getLong("towns.creation.cost-tier-1", 500000L);
        cfg.tierRadius.put(1, CoreConfig.getInt("towns.tiers.1.radius-chunks", 2));
        cfg.tierRadius.put(2, CoreConfig.getInt("towns.tiers.2.radius-chunks", 3));
        cfg.tierRadius.put(3, CoreConfig.getInt("towns.tiers.3.radius-chunks", 4));
        cfg.tierMaxMembers.put(1, CoreConfig.getInt("towns.tiers.1.max-members", 10));
        cfg.tierMaxMembers.put(2, CoreConfig.getInt("towns.tiers.2.max-members", 20));
        cfg.tierMaxMembers.put(3, CoreConfig.getInt("towns.tiers.3.max-members", 40));
        // There is no tier-1 entry because tier 1 is reached by creation, priced by
        // creationCostTier1.
        cfg.tierUpgradeCost.put(2, CoreConfig.getLong("towns.tiers.2.upgrade-cost", 1000000L));
        cfg.tierUpgradeCost.put(3, CoreConfig.getLong("towns.tiers.3.upgrade-cost", 5000000L));

        // Claim rules
        cfg.requireAdjacent = CoreConfig.getBoolean("towns.claims.require-adjacent", true);
        cfg.minDistanceToOtherTowns = CoreConfig.getInt("towns.claims.min-distance-to-other-towns-chunks", 3);
        cfg.preventOverlapWithPersonalClaims = CoreConfig.getBoolean("towns.claims.prevent-overlap-with-personal-claims", true);

        // Treasury
        cfg.currencyId = CoreConfig.getString("towns.treasury.currency-id", "primary");
        // "primary" names the economy's primary currency, as the graves recovery cost reads it.
        if ("primary".equalsIgnoreCase(cfg.currencyId)) cfg.currencyId = com.cyvivik.core.economy.EconomyManager.getPrimaryCurrencyId();
        cfg.logMaxEntries = CoreConfig.getInt("towns.treasury.log-max-entries", 200);

        // Protections
        cfg.protectBreak = CoreConfig.getBoolean("towns.protections.defaults.break", true);
        cfg.protectPlace = CoreConfig.getBoolean("towns.protections.defaults.place", true);
        cfg.protectContainers = CoreConfig.getBoolean("towns.protections.defaults.containers", true);
        cfg.protectDoors = CoreConfig.getBoolean("towns.protections.defaults.doors", false);
        cfg.protectButtons = CoreConfig.getBoolean("towns.protections.defaults.buttons", false);
        cfg.protectRedstone = CoreConfig.getBoolean("towns.protections.defaults.redstone", true);
        cfg.protectExplosions = CoreConfig.getBoolean("towns.protections.defaults.explosions", true);
        String containersRank = CoreConfig.getString("towns.protections.rank-thresholds.containers", "MEMBER");
        cfg.containersThreshold = parseRank(containersRank, TownRank.MEMBER);
        String redstoneRank = CoreConfig.getString("towns.protections.rank-thresholds.redstone", "OFFICER");
        // Unknown or blank rank names in config fall back to the given default rather than failing
        // the load.
        cfg.redstoneThreshold = parseRank(redstoneRank, TownRank.OFFICER);

        return cfg;
    }

    /**
     * Unknown tiers fall back to the built-in tier-1 defaults of radius 2 and 10 members, not to
     * whatever tier 1 is configured as.
     */
    public int getRadiusForTier(int tier) { return tierRadius.getOrDefault(tier, 2); }
    public int getMaxMembersForTier(int tier) { return tierMaxMembers.getOrDefault(tier, 10); }
    /**
     * Returns Long.MAX_VALUE for tiers with no cost, such as 1 or 4, a price that no long balance
     * can exceed.
     */
    public long getUpgradeCostForTier(int tier) { return tierUpgradeCost.getOrDefault(tier, Long.MAX_VALUE); }

    /**
     * Matching ignores case and surrounding spaces, so " officer" gives OFFICER, while null, blank
     * or unknown names like "ADMIN" give def.
     */
    private static TownRank parseRank(String s, TownRank def) {
        if (s == null || s.isBlank()) return def;
        try { return TownRank.valueOf(s.trim().toUpperCase(Locale.ROOT)); } catch (Throwable ignored) { return def; }
    }
}
