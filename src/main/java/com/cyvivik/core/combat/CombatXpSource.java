/*
 * Looks up the base combat XP for a mob type, giving 0 for null and otherwise reading the
 * configured reward.
 */
package com.cyvivik.core.combat;

import com.cyvivik.core.combat.config.CombatConfig;

import org.bukkit.entity.EntityType;

public final class CombatXpSource {
    private CombatXpSource() {}

    public static long getXpForMob(EntityType type) {
        if (type == null) {
            return 0L;
        }
        return CombatConfig.getXpReward(type);
    }
}
