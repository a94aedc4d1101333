/*
 * Replaces the damage of melee and projectile hits between living entities with a custom formula.
 * The handler resolves the attacker, using the shooter for projectiles. Attack damage is custom
 * attributes plus the vanilla weapon bonus, and the defender uses the larger of custom and vanilla
 * defense and toughness. Combat modifiers from the attacker's equipment are folded in, then
 * defense reduction, a random critical hit, the victim's biome multiplier, the item damage
 * multiplier and a minimum floor are applied. The result is written to the event, the vanilla
 * armor modifier is zeroed, feedback plays and lifesteal may heal the attacker.
 */
package com.cyvivik.core.combat.listener;

import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.combat.config.CombatConfig;
import com.cyvivik.core.combat.config.CombatScalingConfig;
import com.cyvivik.core.items.RunestoneItemConfig;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.ColorUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class CombatDamageListener implements Listener {

    /**
     * Cancelled hits are skipped, and the damage set below replaces whatever lower-priority
     * listeners left on the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) {
            return;
        }

        if (victim instanceof ArmorStand) {
            return; // Armor stands should never have custom damage applied.
        }

        // Any other damager, or a projectile without a living shooter, leaves the event untouched.
        LivingEntity damager = resolveDamager(event.getDamager());
        if (damager == null || (damager instanceof ArmorStand)) {
            return;
        }

        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && cause != EntityDamageEvent.DamageCause.PROJECTILE) {
            return; // Only handle standard melee or projectile hits here.
        }

        double attackerBaseDamage = Math.max(
                0.0,
                AttributeManager.getAttribute(damager, AttributeType.ATTACK_DAMAGE)
        );
        // The weapon bonus counts only for melee, so projectile hits use the attribute alone.
        double weaponContribution = resolveMainHandWeaponContribution(damager, attackerBaseDamage, cause);
        double attackerDamage = composeAttackerDamage(attackerBaseDamage, weaponContribution);
        // Custom and vanilla armor are not added; the larger one counts, so custom 12 and vanilla
        // 8 give 12.
        double defenderDefense = resolveEffectiveDefense(victim, AttributeType.DEFENSE, Attribute.ARMOR);
        double defenderToughness = resolveEffectiveDefense(
                victim,
                AttributeType.ARMOR_TOUGHNESS,
                Attribute.ARMOR_TOUGHNESS
        );

        // Collect item combat modifiers
        RunestoneItemConfig icfg = RunestoneItemManager.get()!=null
                ? RunestoneItemManager.get().getConfigObj() : null;
        double modDamageMultiplier = 1.0;
        double modArmorPen = 0.0;
        double modCritChanceBonus = 0.0;
        double modCritDamageBonus = 0.0;
        double modLifesteal = 0.0;
        // Item modifiers from every enabled equipment slot are combined first and then clamped.
        // Damage multipliers are multiplied together and all other modifiers are summed. For
        // example, two items with 0.6 lifesteal each give 1.2, which is then capped at
        // clampMaxLifesteal.
        if (icfg != null && icfg.combatModsEnabled && (damager instanceof LivingEntity)) {
            Map<String,Double> mods = collectCombatModifiers(damager, icfg);
            if (mods != null) {
                modDamageMultiplier = clamp(mods.getOrDefault("damage_multiplier", 1.0), 0.0, 10.0);
                modArmorPen = clamp(mods.getOrDefault("armor_penetration", 0.0), 0.0, icfg.clampMaxArmorPen);
                modCritChanceBonus = clamp(mods.getOrDefault("crit_chance", 0.0), -1.0, 1.0);
                modCritDamageBonus = clamp(mods.getOrDefault("crit_damage", 0.0), -10.0, 10.0);
                modLifesteal = clamp(mods.getOrDefault("lifesteal", 0.0), 0.0, icfg.clampMaxLifesteal);
            }
        }
        // Penetration scales both defenses down proportionally: 0.25 turns defense 20 into 15 and
        // toughness 4 into 3. The result is floored at 0 when penetration is above 1.
        if (modArmorPen > 0.0) {
            defenderDefense = Math.max(0.0, defenderDefense * (1.0 - modArmorPen));
            defenderToughness = Math.max(0.0, defenderToughness * (1.0 - modArmorPen));
        }
        double reducedDamage = computeBaseDamage(
                attackerDamage,
                defenderDefense,
                defenderToughness,
                CombatConfig.getAttackScaling(),
                CombatConfig.getDefenseScaling(),
                CombatConfig.getToughnessScaling()
        );

        // The chance can leave 0..1 after the bonus; isCriticalHit clamps it.
        double critChance = AttributeManager.getAttribute(damager, AttributeType.CRITICAL_CHANCE) + modCritChanceBonus;
        com.cyvivik.core.attributes.Attribute critDamageAttribute =
                AttributeManager.getAttributeInstance(damager.getUniqueId(), AttributeType.CRITICAL_DAMAGE);
        // A null instance means no crit damage attribute, so the configured multiplier is used
        // instead.
        Double critDamageFromAttributes = critDamageAttribute != null ? critDamageAttribute.getValue() : null;
        double critMultiplier = resolveCritMultiplier(critDamageFromAttributes, CombatConfig.getCritMultiplier(), modCritDamageBonus);
        double critMinDamage = CombatConfig.getCriticalMinDamage();

        boolean isCrit = isCriticalHit(critChance, Math.random());

        // Critical damage is based on the already reduced damage, before the biome and item
        // multipliers.
        double currentDamage = isCrit
                ? applyCriticalDamage(reducedDamage, critMultiplier, critMinDamage)
                : reducedDamage;

        double biomeMultiplier = CombatScalingConfig.getBiomeMultiplier(
                victim.getWorld().getBiome(victim.getLocation())
        );
        currentDamage *= biomeMultiplier;

        // Apply generic damage multiplier if present from item modifiers
        currentDamage *= modDamageMultiplier;
        // The floor comes after every multiplier, so even an item multiplier of 0 yields at least
        // the configured minimum.
        double finalDamage = Math.max(CombatConfig.getMinDamage(), currentDamage);

        if (isCrit) {
            victim.getWorld().spawnParticle(
                    Particle.CRIT,
                    victim.getLocation().add(0, 1, 0),
                    10
            );
            victim.getWorld().playSound(
                    victim.getLocation(),
                    Sound.ENTITY_PLAYER_ATTACK_CRIT,
                    1f,
                    1f
            );

            if (damager instanceof Player player) {
                player.sendMessage("§eCritical hit! §fDealt §c"
                        + String.format("%.1f", finalDamage)
                        + "§f damage.");
            }
        }

        spawnDamageFeedback(victim);

        if (CombatConfig.isLogDamageEnabled()) {
            LogUtil.info(String.format(
                    "[Combat] %s -> %s | Base: %.2f | Reduced: %.2f | Final: %.2f | Crit: %s",
                    getEntityLabel(damager),
                    getEntityLabel(victim),
                    attackerDamage,
                    reducedDamage,
                    finalDamage,
                    isCrit
            ));
        }

        if (CombatConfig.isDebugEnabled()
                && damager instanceof Player player
                && player.hasPermission("runestone.combat.debug")) {

            player.sendMessage(ColorUtil.format(
                    "<gray>[Combat]</gray> <yellow>Raw: "
                            + String.format("%.2f", attackerDamage)
                            + " -> Final: "
                            + String.format("%.2f", finalDamage)
                            + "</yellow>"
            ));
        }

        // finalDamage is bounded only by the configured minimum, so this separate floor keeps the
        // event damage non-negative.
        event.setDamage(Math.max(0.0, finalDamage));
        // Armor is already part of the custom defense formula, so the vanilla armor reduction is removed.
        if (event.isApplicable(EntityDamageEvent.DamageModifier.ARMOR)) {
            event.setDamage(EntityDamageEvent.DamageModifier.ARMOR, 0.0);
        }

        // Lifesteal application
        if (modLifesteal > 0.0) {
            // The heal is a fraction of final damage: 10 damage with 0.3 lifesteal heals 3. It is
            // capped at the attacker's max health, or at 20 without a max-health attribute.
            double heal = finalDamage * modLifesteal;
            AttributeInstance attr = damager.getAttribute(Attribute.MAX_HEALTH);
            double max = attr != null ? attr.getValue() : 20.0;
            damager.setHealth(Math.min(max, damager.getHealth() + heal));
        }
    }

    /**
     * The roll must be strictly below the clamped chance, so 1.4 acts as 1.0 and -0.2 as 0. With
     * Math.random in [0, 1), chance 0 never crits and 1 always does.
     */
    static boolean isCriticalHit(double critChance, double roll) {
        double clampedChance = Math.max(0.0, Math.min(1.0, critChance));
        return roll < clampedChance;
    }

    /**
     * The minimum applies only to crits: reduced 8 with multiplier 1.7 gives 13.6, raised to 15 if
     * the minimum is 15.
     */
    static double applyCriticalDamage(double baseDamage, double multiplier, double minDamage) {
        double adjusted = baseDamage * multiplier;
        return Math.max(adjusted, minDamage);
    }

    /**
     * The attribute value replaces the configured multiplier rather than adding to it, and the
     * item bonus is added either way: config 1.5 plus bonus 0.2 gives 1.7.
     */
    static double resolveCritMultiplier(Double attributeMultiplier, double configMultiplier, double modifierBonus) {
        double baseMultiplier = attributeMultiplier != null ? attributeMultiplier : configMultiplier;
        return baseMultiplier + modifierBonus;
    }

    static double computeBaseDamage(double attackerDamage, double defenderDefense, double defenderToughness) {
        return computeBaseDamage(attackerDamage, defenderDefense, defenderToughness, 1.0, 1.0, 1.0);
    }

    static double computeBaseDamage(
            double attackerDamage,
            double defenderDefense,
            double defenderToughness,
            double attackScaling,
            double defenseScaling,
            double toughnessScaling
    ) {
        double scaledAttack = attackerDamage * sanitizeScaling(attackScaling);
        double scaledDefense = defenderDefense * sanitizeScaling(defenseScaling);
        double scaledToughness = defenderToughness * sanitizeScaling(toughnessScaling);
        // Defense shrinks damage hyperbolically but never to zero: attack 10 against defense 20
        // and toughness 5 gives 10 × 100 / 125 = 8, and zero defense leaves damage unchanged.
        double defenseFactor = 100.0 / (100.0 + scaledDefense + scaledToughness);
        return scaledAttack * defenseFactor;
    }

    static double composeAttackerDamage(double customAttackDamage, double weaponContribution) {
        return sanitizeNonNegative(customAttackDamage) + sanitizeNonNegative(weaponContribution);
    }

    /**
     * The bonus is vanilla effective attack damage above the larger of the custom attack and the
     * vanilla base. Effective 9, custom 4 and base 1 give 5, while effective 3 with custom 4 gives
     * 0, so the custom attack is not counted twice.
     */
    static double resolveWeaponContribution(double effectiveAttackDamage, double customAttackDamage, double bukkitBaseAttackDamage) {
        double effective = sanitizeNonNegative(effectiveAttackDamage);
        double baseline = Math.max(sanitizeNonNegative(customAttackDamage), sanitizeNonNegative(bukkitBaseAttackDamage));
        return Math.max(0.0, effective - baseline);
    }

    /**
     * Non-finite factors become the neutral 1.0 and negatives become 0, which removes that term.
     */
    private static double sanitizeScaling(double scaling) {
        if (!Double.isFinite(scaling)) {
            return 1.0;
        }
        return Math.max(0.0, scaling);
    }

    /**
     * Non-finite values become 0 so NaN or infinity cannot spread into the damage sum.
     */
    private static double sanitizeNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, value);
    }

    private LivingEntity resolveDamager(Entity damager) {
        if (damager instanceof LivingEntity livingEntity) {
            return livingEntity;
        }

        if (damager instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof LivingEntity shooter) {
                return shooter;
            }
        }

        return null;
    }

    private void spawnDamageFeedback(LivingEntity victim) {
        victim.getWorld().spawnParticle(
                Particle.DAMAGE_INDICATOR,
                victim.getLocation().add(0, 1, 0),
                8
        );

        Sound sound = victim instanceof Player
                ? Sound.ENTITY_PLAYER_HURT
                : Sound.ENTITY_GENERIC_HURT;

        victim.getWorld().playSound(victim.getLocation(), sound, 0.8f, 1f);
    }

    private double resolveMainHandWeaponContribution(
            LivingEntity attacker,
            double customAttackDamage,
            EntityDamageEvent.DamageCause cause
    ) {
        if (attacker == null || cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return 0.0;
        }

        AttributeInstance attackInstance = attacker.getAttribute(Attribute.ATTACK_DAMAGE);
        if (attackInstance == null) {
            return 0.0;
        }

        return resolveWeaponContribution(
                attackInstance.getValue(),
                customAttackDamage,
                attackInstance.getBaseValue()
        );
    }

    /**
     * The custom value is floored at 0 before comparison; with no defender or attribute it is used
     * alone.
     */
    private double resolveEffectiveDefense(LivingEntity defender, AttributeType type, Attribute bukkitAttribute) {
        double customValue = Math.max(0.0, AttributeManager.getAttribute(defender, type));
        if (defender == null || bukkitAttribute == null) {
            return customValue;
        }

        AttributeInstance bukkitInstance = defender.getAttribute(bukkitAttribute);
        if (bukkitInstance == null) {
            return customValue;
        }

        return Math.max(customValue, sanitizeNonNegative(bukkitInstance.getValue()));
    }

    private String getEntityLabel(LivingEntity entity) {
        return entity instanceof Player player
                ? player.getName()
                : entity.getType().name();
    }

    /**
     * Combines modifier maps from the sources enabled in the item config; with none enabled the
     * map stays empty and the caller's neutral defaults apply.
     */
    private Map<String,Double> collectCombatModifiers(LivingEntity living, RunestoneItemConfig icfg) {
        HashMap<String,Double> sum = new HashMap<>();
        Consumer<Map<String,Double>> add = (m)-> {
            if (m == null) return;
            for (Map.Entry<String,Double> e : m.entrySet()) {
                if ("damage_multiplier".equals(e.getKey())) {
                    // damage_multiplier entries are multiplied, so 1.2 and 1.5 give 1.8; every
                    // other key is summed.
                    sum.merge(e.getKey(), e.getValue(), (a, b) -> a * b);
                } else {
                    sum.merge(e.getKey(), e.getValue(), Double::sum);
                }
            }
        };
        if (icfg.srcMainhand) {
            ItemStack s = living.getEquipment()!=null? living.getEquipment().getItemInMainHand() : null;
            add.accept(RunestoneItemsAPI.getCombatModifiers(s));
        }
        if (icfg.srcOffhand) {
            ItemStack s = living.getEquipment()!=null? living.getEquipment().getItemInOffHand() : null;
            add.accept(RunestoneItemsAPI.getCombatModifiers(s));
        }
        // Armor slots are skipped entirely when there is no equipment object.
        if (icfg.srcArmor && living.getEquipment()!=null) {
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getHelmet()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getChestplate()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getLeggings()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getBoots()));
        }
        return sum;
    }

    /**
     * The upper bound is applied first, so when min exceeds max the result is min.
     */
    private double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
