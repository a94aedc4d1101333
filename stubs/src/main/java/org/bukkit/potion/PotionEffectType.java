// Stand-in: Bukkit PotionEffectType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** A potion effect kind. */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType NAUSEA = of("nausea");
    public static final PotionEffectType POISON = of("poison");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType WITHER = of("wither");
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType INVISIBILITY = of("invisibility");

    private final NamespacedKey key;

    private PotionEffectType(String name) { this.key = NamespacedKey.minecraft(name); }

    private static PotionEffectType of(String name) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        return t;
    }

    /**
     * Only the twelve types declared here are registered, so any other effect name gives null,
     * unlike Bukkit, which knows every vanilla effect.
     */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    @Override public String toString() { return getName(); }
}
