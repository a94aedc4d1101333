/*
 * Typed accessors for the resources section of the core config. Each call reads CoreConfig again
 * with a built-in default, and some values are bounded or scaled before they are returned. The two
 * global multipliers feed into the mana maximum and the regen rate, so changing one of them alters
 * the matching derived value.
 */
package com.cyvivik.core.resources;

import com.cyvivik.core.config.CoreConfig;

import java.util.Locale;

/**
 * Config wrapper for the Resources subsystem (Mana only).
 * Config root: "resources"
 */
public final class ResourceConfig {
    private ResourceConfig() {}

    /**
     * Selects how fractional regen is turned into whole points on each tick.
     */
    public enum RoundingMode { FLOOR, ROUND, CEIL }

    public static boolean isEnabled() {
        return CoreConfig.getBoolean("resources.enabled", true);
    }

    public static int getTickIntervalTicks() {
        // Raised to at least 1 tick, so the regen task always gets a positive period.
        return Math.max(1, CoreConfig.getInt("resources.tick_interval_ticks", 20));
    }

    public static boolean allowNegative() {
        return CoreConfig.getBoolean("resources.clamp.allow_negative", false);
    }

    public static boolean allowOverMax() {
        return CoreConfig.getBoolean("resources.clamp.allow_over_max", false);
    }

    // Global multipliers
    public static double regenGlobal() {
        return CoreConfig.getDouble("resources.multipliers.regen_global", 1.0);
    }

    public static double maxGlobal() {
        return CoreConfig.getDouble("resources.multipliers.max_global", 1.0);
    }

    // Mana
    public static boolean isManaEnabled() {
        return CoreConfig.getBoolean("resources.mana.enabled", true);
    }

    public static int manaDefaultMax() {
        // The configured default is multiplied by max_global, rounded to the nearest integer and
        // floored at 0. For example, 100 × 1.5 gives 150 and 75.5 × 1.0 gives 76.
        return (int) Math.max(0, Math.round(CoreConfig.getDouble("resources.mana.default_max", 100.0) * maxGlobal()));
    }

    public static double manaRegenPerSecond() {
        // Scaled by regen_global; with the defaults this is 2.0 per second.
        return CoreConfig.getDouble("resources.mana.regen_per_second", 2.0) * regenGlobal();
    }

    public static long manaRegenDelayAfterSpendMs() {
        return CoreConfig.getLong("resources.mana.regen_delay_after_spend_ms", 2000L);
    }

    public static boolean manaRegenDisabledInCombat() {
        return CoreConfig.getBoolean("resources.mana.regen_disabled_in_combat", false);
    }

    public static int manaMinToSpend() {
        // Negative settings are raised to 0.
        return Math.max(0, CoreConfig.getInt("resources.mana.min_to_spend", 1));
    }

    public static RoundingMode manaRounding() {
        return parseRounding(CoreConfig.getString("resources.mana.rounding", "FLOOR"));
    }

    // Messages
    public static String msgInsufficientMana() {
        return CoreConfig.getString("resources.messages.insufficient_mana", "<red>Not enough mana.</red>");
    }

    public static String msgSpentManaActionbar() {
        return CoreConfig.getString("resources.messages.spent_mana_actionbar", "<aqua>-<amount> Mana</aqua> <dark_gray>(<reason>)</dark_gray>");
    }

    public static String msgRegenPausedActionbar() {
        return CoreConfig.getString("resources.messages.regen_paused_actionbar", "<dark_gray>Regen paused...</dark_gray>");
    }

    private static RoundingMode parseRounding(String s) {
        // A missing value, or any name other than FLOOR, ROUND or CEIL, falls back to FLOOR. Case
        // and surrounding spaces are ignored, so " ceil " yields CEIL.
        if (s == null) return RoundingMode.FLOOR;
        try {
            return RoundingMode.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return RoundingMode.FLOOR;
        }
    }
}
