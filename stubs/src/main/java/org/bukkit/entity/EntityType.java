// Stand-in: Bukkit EntityType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

/** Entity kinds; the category decides which stand-in class a spawned mob gets. */
public enum EntityType {
    PLAYER(Category.PLAYER),
    ZOMBIE(Category.MONSTER), HUSK(Category.MONSTER), DROWNED(Category.MONSTER), ZOMBIE_VILLAGER(Category.MONSTER),
    SKELETON(Category.MONSTER), STRAY(Category.MONSTER), WITHER_SKELETON(Category.MONSTER),
    CREEPER(Category.MONSTER), SPIDER(Category.MONSTER), CAVE_SPIDER(Category.MONSTER),
    ENDERMAN(Category.MONSTER), WITCH(Category.MONSTER), SLIME(Category.MONSTER), MAGMA_CUBE(Category.MONSTER),
    BLAZE(Category.MONSTER), GHAST(Category.MONSTER), PIGLIN(Category.MONSTER), PIGLIN_BRUTE(Category.MONSTER),
    ZOMBIFIED_PIGLIN(Category.MONSTER), PHANTOM(Category.MONSTER), PILLAGER(Category.MONSTER),
    VINDICATOR(Category.MONSTER), EVOKER(Category.MONSTER), RAVAGER(Category.MONSTER), GUARDIAN(Category.MONSTER),
    SILVERFISH(Category.MONSTER), WARDEN(Category.MONSTER), WITHER(Category.MONSTER), BREEZE(Category.MONSTER),
    ENDER_DRAGON(Category.MONSTER),
    COW(Category.ANIMAL), PIG(Category.ANIMAL), SHEEP(Category.ANIMAL), CHICKEN(Category.ANIMAL),
    RABBIT(Category.ANIMAL), HORSE(Category.ANIMAL), GOAT(Category.ANIMAL), WOLF(Category.TAMEABLE),
    CAT(Category.TAMEABLE), PARROT(Category.TAMEABLE),
    VILLAGER(Category.CREATURE), IRON_GOLEM(Category.CREATURE), SNOW_GOLEM(Category.CREATURE),
    BAT(Category.AMBIENT), SQUID(Category.WATER), GLOW_SQUID(Category.WATER), COD(Category.WATER),
    SALMON(Category.WATER), DOLPHIN(Category.WATER),
    ARMOR_STAND(Category.ARMOR_STAND),
    ITEM(Category.OBJECT), EXPERIENCE_ORB(Category.OBJECT), ARROW(Category.OBJECT), TRIDENT(Category.OBJECT),
    TEXT_DISPLAY(Category.OBJECT), ITEM_DISPLAY(Category.OBJECT), TNT(Category.OBJECT), UNKNOWN(Category.OBJECT);

    /** What kind of thing an entity type is. */
    public enum Category { PLAYER, MONSTER, ANIMAL, TAMEABLE, CREATURE, AMBIENT, WATER, ARMOR_STAND, OBJECT }

    private final Category category;

    EntityType(Category category) { this.category = category; }

    public Category category() { return category; }

    /**
     * Every type outside OBJECT counts as alive here, so ARMOR_STAND and PLAYER do; Bukkit bases
     * this on whether the type's entity class is a living entity.
     */
    public boolean isAlive() { return category != Category.OBJECT; }

    public boolean isSpawnable() { return this != PLAYER && this != UNKNOWN; }

    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
