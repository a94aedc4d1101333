// Stand-in: Bukkit Enchantment (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** An enchantment, known by its key. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these twelve keys are registered, so getByKey gives null and values() leaves out every
     * other vanilla enchantment, where Bukkit knows them all.
     */
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment PROTECTION = of("protection", 4);
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);
    public static final Enchantment FORTUNE = of("fortune", 3);
    public static final Enchantment LOOTING = of("looting", 3);
    public static final Enchantment MENDING = of("mending", 1);
    public static final Enchantment POWER = of("power", 5);
    public static final Enchantment FIRE_ASPECT = of("fire_aspect", 2);
    public static final Enchantment KNOCKBACK = of("knockback", 2);
    public static final Enchantment SMITE = of("smite", 5);
    public static final Enchantment FEATHER_FALLING = of("feather_falling", 4);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment of(String name, int max) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name), max);
        BY_KEY.put(e.key, e);
        return e;
    }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    public static Enchantment[] values() { return BY_KEY.values().toArray(new Enchantment[0]); }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    @Override public String toString() { return key.asString(); }
}
