/*
 * Works out an entity's maximum health from the first usable source, tried in order. The core
 * attribute manager comes first, then for players the combat stats service, then the vanilla
 * max-health attribute, with 20.0 as the default. A source that throws, or gives a non-finite or
 * non-positive value, falls through to the next one.
 */
package com.cyvivik.core.mobhealth;

import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

final class MobHealthProfileResolver {
    private MobHealthProfileResolver() {
    }

    /**
     * A null entity gets the default of 20.0.
     */
    static double resolveMaxHealthValue(LivingEntity entity) {
        if (entity == null) return 20.0;

        try {
            // Entities without a registered core HEALTH instance skip this source entirely.
            if (AttributeManager.getAttributeInstance(entity.getUniqueId(), AttributeType.HEALTH) != null) {
                double coreValue = AttributeManager.getAttribute(entity.getUniqueId(), AttributeType.HEALTH);
                if (Double.isFinite(coreValue) && coreValue > 0.0) {
                    return coreValue;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the next source.
        }

        // The combat stats provider only applies to players.
        if (entity instanceof Player player) {
            try {
                // The service is looked up on every call, so a provider registered later is picked
                // up.
                CombatStatsProvider provider = Bukkit.getServicesManager().load(CombatStatsProvider.class);
                if (provider != null) {
                    double value = provider.getResolvedStat(player, AttributeType.HEALTH);
                    if (Double.isFinite(value) && value > 0.0) {
                        return value;
                    }
                }
            } catch (Throwable ignored) {
                // Safe fallback below.
            }
        }

        AttributeInstance inst = entity.getAttribute(Attribute.MAX_HEALTH);
        // Example: with no attribute instance, or a value that is NaN or 0, the result is 20.0.
        double value = inst != null ? inst.getValue() : 20.0;
        return (Double.isFinite(value) && value > 0.0) ? value : 20.0;
    }
}
