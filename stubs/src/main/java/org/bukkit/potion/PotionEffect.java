// Stand-in: Bukkit PotionEffect (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.potion;

/** An effect with duration and strength. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // Bukkit rejects a null type.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
