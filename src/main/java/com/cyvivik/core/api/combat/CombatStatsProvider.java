package com.cyvivik.core.api.combat;

import com.cyvivik.core.attributes.AttributeType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Resolves effective combat-related attributes for a player.
 */
public interface CombatStatsProvider {

    /**
     * Resolve the modified value for a stat on the provided player.
     */
    double getResolvedStat(Player player, AttributeType type);

    /**
     * Resolve all stats for a player. Defaults to querying each {@link AttributeType}.
     */
    default Map<AttributeType, Double> getResolvedStats(Player player) {
        // A null player yields an empty immutable map rather than an exception.
        if (player == null) {
            return Collections.emptyMap();
        }

        // EnumMap keeps entries in AttributeType declaration order and gets one entry per
        // constant.
        Map<AttributeType, Double> resolved = new EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            // Each value comes from getResolvedStat, so implementers only need to override that
            // method.
            resolved.put(type, getResolvedStat(player, type));
        }
        return resolved;
    }

    /**
     * Indicates whether the provider has any scaling rules.
     */
    boolean hasScalingRules();

    /**
     * Returns the attribute types affected by scaling.
     */
    Set<AttributeType> getScaledAttributes();
}
