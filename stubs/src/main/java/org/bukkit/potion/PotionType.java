// Stand-in: Bukkit PotionType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.potion;

public enum PotionType {
    WATER, AWKWARD, HEALING, HARMING, REGENERATION, STRENGTH, SWIFTNESS, FIRE_RESISTANCE, NIGHT_VISION,
    INVISIBILITY, LEAPING, POISON, SLOWNESS, WEAKNESS, WATER_BREATHING, LUCK, SLOW_FALLING, TURTLE_MASTER,
    LONG_REGENERATION, LONG_STRENGTH, LONG_SWIFTNESS, STRONG_HEALING, STRONG_HARMING, STRONG_STRENGTH,
    STRONG_REGENERATION, STRONG_SWIFTNESS;

    /** Whether a STRONG_ form of this potion exists. */
    public boolean isUpgradeable() { return has("STRONG_" + name()); }

    /** Whether a LONG_ form of this potion exists. */
    public boolean isExtendable() { return has("LONG_" + name()); }

    private static boolean has(String name) {
        for (PotionType t : values()) if (t.name().equals(name)) return true;
        return false;
    }
}
