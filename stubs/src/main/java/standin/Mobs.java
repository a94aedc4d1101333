// Stand-in: the host's entity factory (host API stand-in for RunestoneCore; not the real server).
package standin;

import io.papermc.paper.entity.Leashable;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WaterMob;

/** Builds the entity object for a type, so instanceof Monster / Animals / Ambient ... answer as the type says. */
public final class Mobs {
    private Mobs() {
    }

    public static Entity create(EntityType type, Location at) {
        return switch (type.category()) {
            case MONSTER -> new HostileMob(type, at);
            case ANIMAL -> new Animal(type, at);
            case TAMEABLE -> new Pet(type, at);
            case CREATURE -> new Creature(type, at);
            case AMBIENT -> new AmbientMob(type, at);
            case WATER -> new WaterCreature(type, at);
            case ARMOR_STAND -> new Stand(at);
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not spawned");
            case OBJECT -> switch (type) {
                case TEXT_DISPLAY -> new TextDisplay(at);
                case ITEM_DISPLAY -> new ItemDisplay(at);
                case ARROW -> new Arrow(at);
                case TRIDENT -> new Trident(at);
                case EXPERIENCE_ORB -> new ExperienceOrb(at);
                default -> throw new IllegalArgumentException("Cannot spawn " + type);
            };
        };
    }

    /**
     * Only entity types in the OBJECT category are tried, so a class such as LivingEntity or
     * Monster throws here even though create(EntityType, Location) can build such mobs.
     */
    public static <T extends Entity> T create(Class<T> type, Location at) {
        for (EntityType t : EntityType.values()) {
            if (t.category() == EntityType.Category.OBJECT && t != EntityType.ITEM && t != EntityType.UNKNOWN) {
                Entity e = create(t, at);
                if (type.isInstance(e)) return type.cast(e);
            }
        }
        throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
    }

    /** A mob with an adult flag that can be leashed. */
    public static class Mob extends LivingEntity implements Leashable {
        private boolean adult = true;

        Mob(EntityType type, Location at) { super(UUID.randomUUID(), type, at); }

        public boolean isAdult() { return adult; }
        public void setAdult(boolean value) { adult = value; }
        public void setBaby() { adult = false; }
        /**
         * This is always false, and no leash holder is kept, unlike a real mob.
         */
        @Override public boolean isLeashed() { return false; }
    }

    static final class HostileMob extends Mob implements Monster, Ageable {
        HostileMob(EntityType type, Location at) { super(type, at); }
    }

    static class Animal extends Mob implements Animals {
        Animal(EntityType type, Location at) { super(type, at); }
    }

    static final class Pet extends Animal implements Tameable {
        Pet(EntityType type, Location at) { super(type, at); }
        /**
         * This is always false, and there is no way to tame the mob here.
         */
        @Override public boolean isTamed() { return false; }
    }

    static final class Creature extends Mob {
        Creature(EntityType type, Location at) { super(type, at); }
    }

    static final class AmbientMob extends Mob implements Ambient {
        AmbientMob(EntityType type, Location at) { super(type, at); }
    }

    static final class WaterCreature extends Mob implements WaterMob {
        WaterCreature(EntityType type, Location at) { super(type, at); }
    }

    static final class Stand extends LivingEntity implements ArmorStand {
        Stand(Location at) { super(UUID.randomUUID(), EntityType.ARMOR_STAND, at); }
    }
}
