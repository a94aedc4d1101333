// Stand-in: Bukkit Attribute (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;

/** Entity attributes with their usual base values. */
public enum Attribute {
    MAX_HEALTH(20.0), ARMOR(0.0), ARMOR_TOUGHNESS(0.0), ATTACK_DAMAGE(2.0), ATTACK_SPEED(4.0),
    KNOCKBACK_RESISTANCE(0.0), LUCK(0.0), MOVEMENT_SPEED(0.1), FOLLOW_RANGE(32.0), SCALE(1.0);

    private final double base;

    Attribute(double base) { this.base = base; }

    /** The base value for an entity of this type. */
    public double defaultFor(EntityType type) {
        if (this == ATTACK_DAMAGE && type == EntityType.PLAYER) return 1.0;
        if (this == MAX_HEALTH) {
            return switch (type) {
                case ENDER_DRAGON -> 200.0;
                case WITHER -> 300.0;
                case IRON_GOLEM -> 100.0;
                case CHICKEN, RABBIT, BAT -> 4.0;
                case COW, PIG, SHEEP -> 10.0;
                case ARMOR_STAND -> 20.0;
                // Unlisted types get 20; vanilla differs for many, such as an enderman's 40.
                default -> base;
            };
        }
        return base;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
