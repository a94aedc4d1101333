/*
 * Gives each newly spawned living entity its custom attribute values once, reading them from the
 * combat config; players and armor stands are skipped. For every AttributeType the value comes
 * from an entity-type section, then from the default sections, then from the enum's own default.
 * Combat stats are then scaled by the biome and baby/adult multipliers and clamped. Each value is
 * stored in AttributeManager under the entity's UUID and copied to the matching Bukkit attribute,
 * with health pushed last. A persistent-data byte flag marks handled entities so that later spawn
 * events skip them.
 */
package com.cyvivik.core.combat.listener;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.combat.config.CombatConfig;
import com.cyvivik.core.combat.config.CombatXpConfig;
import com.cyvivik.core.combat.scaling.BiomeDifficultyScaler;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;

public class MobAttributeApplier implements Listener {

    private static final String APPLIED_KEY = "mob_attributes_applied";

    /**
     * MONITOR with ignoreCancelled means this runs after other handlers have had their chance to
     * cancel, and only for spawns that stay uncancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            return;
        }
        if (entity.getType() == EntityType.ARMOR_STAND) {
            return;
        }
        // Reapplying would compound movement speed, because it multiplies the current base value
        // rather than setting it.
        if (isAlreadyApplied(entity)) {
            return;
        }

        applyMobAttributes(entity);
        // Marking comes after applying; when the plugin instance is unavailable no flag is
        // written, so the check above never skips.
        markApplied(entity);
    }

    private void applyMobAttributes(LivingEntity entity) {
        FileConfiguration config = ConfigManager.getCombatConfig();
        // Without a combat config the entity keeps its vanilla stats, but the caller still marks
        // it as applied.
        if (config == null) {
            return;
        }

        EntityType type = entity.getType();
        // The enum constant name, for example ZOMBIE, is used verbatim as the config key.
        String typeName = type.name();

        // Ensure biome multipliers are loaded (lazy)
        if (!BiomeDifficultyScaler.hasBiomeMultipliers()
                && config.isConfigurationSection("combat.biome-difficulty")) {
            // Loading only happens while the multiplier map is empty; a biome section with no keys
            // leaves it empty, so loading is retried on every spawn.
            BiomeDifficultyScaler.load(config);
        }

        // Get biome multiplier for this location
        double biomeMultiplier = BiomeDifficultyScaler.getMultiplier(entity.getLocation());
        boolean isBabyVariant = isBabyVariant(entity);
        double variantStatsMultiplier = CombatXpConfig.getVariantStatsMultiplier(isBabyVariant);

        // Try to find entity-specific config in multiple locations
        ConfigurationSection section = config.getConfigurationSection("combat.attributes.hostile." + typeName);
        // The first of the four paths that exists wins outright: if
        // combat.attributes.hostile.ZOMBIE exists but lacks a key, that key falls to the default
        // sections, not to the combat.mobs sections.
        if (section == null) {
            section = config.getConfigurationSection("combat.attributes.passive." + typeName);
        }
        if (section == null) {
            // Also check alternative config structure
            section = config.getConfigurationSection("combat.mobs.hostile." + typeName);
        }
        if (section == null) {
            section = config.getConfigurationSection("combat.mobs.passive." + typeName);
        }

        ConfigurationSection defaultAttrSection = config.getConfigurationSection("combat.attributes.default");
        ConfigurationSection defaultMobSection = config.getConfigurationSection("combat.mobs.default");

        for (AttributeType attrType : AttributeType.values()) {
            double value = 0;
            boolean found = false;

            // Check entity-specific config first
            if (section != null && section.contains(attrType.name())) {
                value = section.getDouble(attrType.name());
                found = true;
            }
            // Fall back to default section in combat.attributes
            else if (defaultAttrSection != null && defaultAttrSection.contains(attrType.name())) {
                value = defaultAttrSection.getDouble(attrType.name());
                found = true;
            }
            // Fall back to default section in combat.mobs
            else if (defaultMobSection != null && defaultMobSection.contains(attrType.name())) {
                value = defaultMobSection.getDouble(attrType.name());
                found = true;
            }
            else {
                // Last resort: use hardcoded defaults from AttributeType
                value = attrType.getDefaultValue();
            }

            // Apply biome multiplier to combat-related attributes
            if (shouldApplyBiomeMultiplier(attrType)) {
                // Example: configured HEALTH 20 with biome multiplier 1.5 and variant multiplier
                // 0.5 gives 15 before clamping; attributes not chosen by
                // shouldApplyBiomeMultiplier get neither multiplier.
                value *= biomeMultiplier;
                value *= variantStatsMultiplier;
            }

            // Clamp to valid value
            value = attrType.clampValue(value);

            AttributeManager.setAttribute(entity.getUniqueId(), attrType, value);

            // Sync to Bukkit attributes where applicable
            syncBukkitAttribute(entity, attrType, value);
        }

        // Sync health to entity's max health and current health
        double health = AttributeManager.getAttribute(entity.getUniqueId(), AttributeType.HEALTH);
        // HEALTH has no mapping in syncBukkitAttribute, so it is pushed here after the loop, using
        // the clamped value read back from AttributeManager.
        syncHealth(entity, health);

        if (CombatConfig.isDebugEnabled()) {
            LogUtil.debug("[Combat] Applied attributes to " + typeName +
                    " (health=" + health + ", biomeMultiplier=" + biomeMultiplier +
                    ", variant=" + (isBabyVariant ? "baby" : "adult") +
                    ", variantStatsMultiplier=" + variantStatsMultiplier + ")");
        }
    }

    private boolean isBabyVariant(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        try {
            // Ageable entities count as babies whenever they are not adult.
            if (entity instanceof Ageable ageable) {
                return !ageable.isAdult();
            }

            // Some platforms expose a boolean isBaby() method directly.
            try {
                // Looks up a public no-argument isBaby on the runtime class; a result that is not
                // a Boolean, or is false, counts as adult.
                Method isBabyMethod = entity.getClass().getMethod("isBaby");
                Object result = isBabyMethod.invoke(entity);
                return result instanceof Boolean baby && baby;
            } catch (NoSuchMethodException ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            // Any failure, including an exception thrown by isBaby itself, counts as adult.
            return false;
        }
    }

    /**
     * Determine which attributes should scale with biome difficulty.
     * Offensive and defensive stats scale, utility stats don't.
     */
    private boolean shouldApplyBiomeMultiplier(AttributeType attrType) {
        return switch (attrType) {
            case HEALTH, ATTACK_DAMAGE, DEFENSE, ARMOR_TOUGHNESS -> true;
            default -> false;
        };
    }

    private void syncBukkitAttribute(LivingEntity entity, AttributeType type, double value) {
        Attribute bukkitAttr = null;

        // HEALTH and any type not listed here are left unsynced by this method.
        switch (type) {
            case ATTACK_DAMAGE -> bukkitAttr = Attribute.ATTACK_DAMAGE;
            case DEFENSE -> bukkitAttr = Attribute.ARMOR;
            case ARMOR_TOUGHNESS -> bukkitAttr = Attribute.ARMOR_TOUGHNESS;
            case ATTACK_SPEED -> bukkitAttr = Attribute.ATTACK_SPEED;
            case MOVEMENT_SPEED -> bukkitAttr = Attribute.MOVEMENT_SPEED;
            case KNOCKBACK_RESISTANCE -> bukkitAttr = Attribute.KNOCKBACK_RESISTANCE;
            case LUCK -> bukkitAttr = Attribute.LUCK;
            default -> {}
        }

        if (bukkitAttr != null) {
            AttributeInstance instance = entity.getAttribute(bukkitAttr);
            // Entities that lack the Bukkit attribute are skipped without error.
            if (instance != null) {
                // Special handling for movement speed (config uses percentage)
                if (type == AttributeType.MOVEMENT_SPEED) {
                    double base = instance.getBaseValue();
                    // Example: vanilla base 0.23 with value 0.2 gives 0.276; 0 keeps vanilla speed
                    // and -0.5 halves it.
                    instance.setBaseValue(base * (1.0 + value));
                } else {
                    // Other stats replace the base value outright, with DEFENSE going to the armor
                    // attribute.
                    instance.setBaseValue(value);
                }
            }
        }
    }

    private void syncHealth(LivingEntity entity, double health) {
        AttributeInstance maxHealthAttr = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(health);
            // Max health is set first because setHealth rejects values above the maximum; the mob
            // spawns at full health.
            entity.setHealth(health);
        }
    }

    private boolean isAlreadyApplied(LivingEntity entity) {
        NamespacedKey key = getAppliedKey();
        if (key == null) {
            return false;
        }
        // Only the presence of the key counts; the stored byte value is never read.
        return entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    private void markApplied(LivingEntity entity) {
        NamespacedKey key = getAppliedKey();
        if (key == null) {
            return;
        }
        entity.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    private NamespacedKey getAppliedKey() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return null;
        }
        // The key is namespaced to the plugin and rebuilt on every call.
        return new NamespacedKey(plugin, APPLIED_KEY);
    }

}
