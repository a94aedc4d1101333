// Stand-in: Bukkit Material (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.Locale;

/** Block and item types the project and its bundled files name. */
public enum Material {
    AIR(Kind.AIR), CAVE_AIR(Kind.AIR), VOID_AIR(Kind.AIR),
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, BEDROCK, SAND, GRAVEL, GLASS, OBSIDIAN, BRICK(Kind.ITEM), BRICKS, OAK_LOG,
    OAK_PLANKS, OAK_LEAVES, SANDSTONE, NETHERRACK, END_STONE, MAGMA_BLOCK, CACTUS, TNT, SPONGE, GLOWSTONE, ICE,
    WHITE_WOOL, RED_WOOL, LIME_CONCRETE, RED_CONCRETE, GRAY_CONCRETE, EMERALD_BLOCK, GOLD_BLOCK, IRON_BLOCK,
    DIAMOND_BLOCK, REDSTONE_BLOCK, DIAMOND_ORE, IRON_ORE, COAL_ORE, GOLD_ORE, NOTE_BLOCK, TARGET, DAYLIGHT_DETECTOR,
    CRAFTING_TABLE, ENCHANTING_TABLE, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, GRINDSTONE, LOOM, CARTOGRAPHY_TABLE,
    SMITHING_TABLE, STONECUTTER, BEACON, SPAWNER, FARMLAND, WHEAT(Kind.ITEM), BELL,
    CHEST(Kind.CONTAINER), TRAPPED_CHEST(Kind.CONTAINER), BARREL(Kind.CONTAINER), FURNACE(Kind.CONTAINER),
    BLAST_FURNACE(Kind.CONTAINER), SMOKER(Kind.CONTAINER), HOPPER(Kind.CONTAINER), DISPENSER(Kind.CONTAINER),
    DROPPER(Kind.CONTAINER), BREWING_STAND(Kind.CONTAINER), SHULKER_BOX(Kind.CONTAINER),
    WHITE_SHULKER_BOX(Kind.CONTAINER), ENDER_CHEST,
    OAK_DOOR(Kind.PASSABLE), IRON_DOOR(Kind.PASSABLE), OAK_TRAPDOOR(Kind.PASSABLE), OAK_FENCE_GATE(Kind.PASSABLE),
    OAK_FENCE, STONE_BUTTON(Kind.PASSABLE), OAK_BUTTON(Kind.PASSABLE), STONE_PRESSURE_PLATE(Kind.PASSABLE),
    OAK_PRESSURE_PLATE(Kind.PASSABLE), LEVER(Kind.PASSABLE), REDSTONE_TORCH(Kind.PASSABLE),
    REDSTONE_WALL_TORCH(Kind.PASSABLE), REDSTONE_WIRE(Kind.PASSABLE), REPEATER(Kind.PASSABLE),
    COMPARATOR(Kind.PASSABLE), TORCH(Kind.PASSABLE), LADDER(Kind.PASSABLE), OAK_SIGN(Kind.PASSABLE),
    WHITE_BED(Kind.PASSABLE), RED_BED(Kind.PASSABLE), CAMPFIRE, SOUL_CAMPFIRE,
    FIRE(Kind.PASSABLE), SOUL_FIRE(Kind.PASSABLE), WATER(Kind.PASSABLE), LAVA(Kind.PASSABLE),
    BUBBLE_COLUMN(Kind.PASSABLE), SHORT_GRASS(Kind.PASSABLE), POPPY(Kind.PASSABLE),
    PLAYER_HEAD, PLAYER_WALL_HEAD, ZOMBIE_HEAD, ZOMBIE_WALL_HEAD, SKELETON_SKULL, SKELETON_WALL_SKULL,
    WITHER_SKELETON_SKULL, WITHER_SKELETON_WALL_SKULL, CREEPER_HEAD, CREEPER_WALL_HEAD, DRAGON_HEAD,
    DRAGON_WALL_HEAD, PIGLIN_HEAD, PIGLIN_WALL_HEAD,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    ORANGE_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE,
    DIAMOND(Kind.ITEM), EMERALD(Kind.ITEM), GOLD_INGOT(Kind.ITEM), GOLD_NUGGET(Kind.ITEM), IRON_INGOT(Kind.ITEM),
    IRON_NUGGET(Kind.ITEM), COAL(Kind.ITEM), CHARCOAL(Kind.ITEM), REDSTONE(Kind.ITEM), LAPIS_LAZULI(Kind.ITEM),
    QUARTZ(Kind.ITEM), NETHERITE_INGOT(Kind.ITEM), AMETHYST_SHARD(Kind.ITEM), NETHER_STAR(Kind.ITEM),
    STICK(Kind.ITEM), STRING(Kind.ITEM), FEATHER(Kind.ITEM), LEATHER(Kind.ITEM), BONE(Kind.ITEM),
    BONE_MEAL(Kind.ITEM), GUNPOWDER(Kind.ITEM), SPIDER_EYE(Kind.ITEM), ROTTEN_FLESH(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM), BLAZE_ROD(Kind.ITEM), SLIME_BALL(Kind.ITEM), PAPER(Kind.ITEM), BOOK(Kind.ITEM),
    ENCHANTED_BOOK(Kind.ITEM), WRITABLE_BOOK(Kind.ITEM), WRITTEN_BOOK(Kind.ITEM), MAP(Kind.ITEM),
    FILLED_MAP(Kind.ITEM), COMPASS(Kind.ITEM), RECOVERY_COMPASS(Kind.ITEM), CLOCK(Kind.ITEM), NAME_TAG(Kind.ITEM),
    LEAD(Kind.ITEM), BARRIER, EXPERIENCE_BOTTLE(Kind.ITEM), GRAY_DYE(Kind.ITEM), LIME_DYE(Kind.ITEM),
    RED_DYE(Kind.ITEM), ARROW(Kind.ITEM), SPECTRAL_ARROW(Kind.ITEM), TIPPED_ARROW(Kind.ITEM), BOW(Kind.TOOL),
    CROSSBOW(Kind.TOOL), TRIDENT(Kind.TOOL), SHIELD(Kind.TOOL), FISHING_ROD(Kind.TOOL), SHEARS(Kind.TOOL),
    FLINT_AND_STEEL(Kind.TOOL), ELYTRA(Kind.TOOL),
    WOODEN_SWORD(Kind.TOOL), STONE_SWORD(Kind.TOOL), IRON_SWORD(Kind.TOOL), GOLDEN_SWORD(Kind.TOOL),
    DIAMOND_SWORD(Kind.TOOL), NETHERITE_SWORD(Kind.TOOL), WOODEN_PICKAXE(Kind.TOOL), STONE_PICKAXE(Kind.TOOL),
    IRON_PICKAXE(Kind.TOOL), DIAMOND_PICKAXE(Kind.TOOL), NETHERITE_PICKAXE(Kind.TOOL), WOODEN_AXE(Kind.TOOL),
    STONE_AXE(Kind.TOOL), IRON_AXE(Kind.TOOL), DIAMOND_AXE(Kind.TOOL), NETHERITE_AXE(Kind.TOOL),
    WOODEN_SHOVEL(Kind.TOOL), STONE_SHOVEL(Kind.TOOL), IRON_SHOVEL(Kind.TOOL), DIAMOND_SHOVEL(Kind.TOOL),
    IRON_HOE(Kind.TOOL), DIAMOND_HOE(Kind.TOOL),
    LEATHER_HELMET(Kind.TOOL), LEATHER_CHESTPLATE(Kind.TOOL), LEATHER_LEGGINGS(Kind.TOOL), LEATHER_BOOTS(Kind.TOOL),
    CHAINMAIL_HELMET(Kind.TOOL), CHAINMAIL_CHESTPLATE(Kind.TOOL), CHAINMAIL_LEGGINGS(Kind.TOOL),
    CHAINMAIL_BOOTS(Kind.TOOL), IRON_HELMET(Kind.TOOL), IRON_CHESTPLATE(Kind.TOOL), IRON_LEGGINGS(Kind.TOOL),
    IRON_BOOTS(Kind.TOOL), GOLDEN_HELMET(Kind.TOOL), GOLDEN_CHESTPLATE(Kind.TOOL), GOLDEN_LEGGINGS(Kind.TOOL),
    GOLDEN_BOOTS(Kind.TOOL), DIAMOND_HELMET(Kind.TOOL), DIAMOND_CHESTPLATE(Kind.TOOL),
    DIAMOND_LEGGINGS(Kind.TOOL), DIAMOND_BOOTS(Kind.TOOL), NETHERITE_HELMET(Kind.TOOL),
    NETHERITE_CHESTPLATE(Kind.TOOL), NETHERITE_LEGGINGS(Kind.TOOL), NETHERITE_BOOTS(Kind.TOOL),
    TURTLE_HELMET(Kind.TOOL),
    APPLE(Kind.FOOD), GOLDEN_APPLE(Kind.FOOD), ENCHANTED_GOLDEN_APPLE(Kind.FOOD), BREAD(Kind.FOOD),
    COOKED_BEEF(Kind.FOOD), BEEF(Kind.FOOD), COOKED_PORKCHOP(Kind.FOOD), PORKCHOP(Kind.FOOD),
    COOKED_CHICKEN(Kind.FOOD), CHICKEN(Kind.FOOD), MUTTON(Kind.FOOD), COOKED_MUTTON(Kind.FOOD), CARROT(Kind.FOOD),
    POTATO(Kind.FOOD), BAKED_POTATO(Kind.FOOD), COOKIE(Kind.FOOD), MELON_SLICE(Kind.FOOD), COD(Kind.FOOD),
    COOKED_COD(Kind.FOOD), SALMON(Kind.FOOD), GOLDEN_CARROT(Kind.FOOD), HONEY_BOTTLE(Kind.FOOD),
    MILK_BUCKET(Kind.FOOD), BUCKET(Kind.ITEM), WATER_BUCKET(Kind.ITEM), LAVA_BUCKET(Kind.ITEM),
    POTION(Kind.FOOD), SPLASH_POTION(Kind.ITEM), LINGERING_POTION(Kind.ITEM), GLASS_BOTTLE(Kind.ITEM),
    TOTEM_OF_UNDYING(Kind.ITEM), SUNFLOWER, ZOMBIE_SPAWN_EGG(Kind.ITEM), ARMOR_STAND(Kind.ITEM),
    ITEM_FRAME(Kind.ITEM), OAK_BOAT(Kind.ITEM), MINECART(Kind.ITEM), SADDLE(Kind.ITEM), KNOWLEDGE_BOOK(Kind.ITEM),
    HEART_OF_THE_SEA(Kind.ITEM), PRISMARINE_SHARD(Kind.ITEM), GHAST_TEAR(Kind.ITEM), PHANTOM_MEMBRANE(Kind.ITEM),
    RABBIT_FOOT(Kind.ITEM), GLOWSTONE_DUST(Kind.ITEM), FLINT(Kind.ITEM), CLAY_BALL(Kind.ITEM), SUGAR(Kind.ITEM),
    EGG(Kind.ITEM), SNOWBALL(Kind.ITEM), FIRE_CHARGE(Kind.ITEM), FIREWORK_ROCKET(Kind.ITEM), BLAZE_POWDER(Kind.ITEM),
    MAGMA_CREAM(Kind.ITEM), BREEZE_ROD(Kind.ITEM), WIND_CHARGE(Kind.ITEM), ECHO_SHARD(Kind.ITEM),
    DRAGON_BREATH(Kind.ITEM), DRAGON_EGG, SPYGLASS(Kind.TOOL), CARROT_ON_A_STICK(Kind.TOOL), MACE(Kind.TOOL);

    private enum Kind { AIR, BLOCK, PASSABLE, CONTAINER, ITEM, TOOL, FOOD }

    private final Kind kind;

    Material() { this(Kind.BLOCK); }

    Material(Kind kind) { this.kind = kind; }

    public boolean isAir() { return kind == Kind.AIR; }
    /**
     * WHEAT is marked as an item only, so it is not a block here, while in Bukkit WHEAT is also
     * the crop block and isBlock is true.
     */
    public boolean isBlock() { return kind == Kind.AIR || kind == Kind.BLOCK || kind == Kind.PASSABLE || kind == Kind.CONTAINER; }
    public boolean isSolid() { return kind == Kind.BLOCK || kind == Kind.CONTAINER; }
    /**
     * Every non-air material counts as an item here, including WATER, FIRE, REDSTONE_WIRE and
     * REDSTONE_WALL_TORCH, which Bukkit does not report as items.
     */
    public boolean isItem() { return kind != Kind.AIR; }
    public boolean isEdible() { return kind == Kind.FOOD && this != POTION && this != MILK_BUCKET; }
    /** Chest-like blocks that hold an inventory (used by the stand-in's block states). */
    public boolean isContainer() { return kind == Kind.CONTAINER; }
    /**
     * Items such as OAK_BOAT count as flammable here, while Bukkit answers false for anything that
     * is not a block.
     */
    public boolean isFlammable() { return name().contains("OAK") || name().endsWith("_WOOL") || this == TNT; }
    /**
     * This stub simply repeats isFlammable, while Bukkit keeps separate tables for the two
     * questions.
     */
    public boolean isBurnable() { return isFlammable(); }

    /**
     * Sizes come from a few fixed lists, so OAK_SIGN gets 64 here rather than Bukkit's 16.
     */
    public int getMaxStackSize() {
        if (kind == Kind.TOOL || this == POTION || this == SPLASH_POTION || this == LINGERING_POTION
                || this == WRITABLE_BOOK || this == ENCHANTED_BOOK || this == MILK_BUCKET || this == WATER_BUCKET
                || this == LAVA_BUCKET || this == TOTEM_OF_UNDYING || this == SADDLE || name().endsWith("SHULKER_BOX")
                || name().endsWith("_BED")) {
            return 1;
        }
        if (this == ENDER_PEARL || this == EGG || this == SNOWBALL || this == BUCKET || this == WRITTEN_BOOK
                || this == HONEY_BOTTLE || this == ARMOR_STAND) {
            return 16;
        }
        return 64;
    }

    /**
     * Values follow only the name prefix. An iron helmet gets 250 here rather than Bukkit's 165,
     * and a bow falls through to 59 rather than 384.
     */
    public short getMaxDurability() {
        if (kind != Kind.TOOL) return 0;
        if (name().startsWith("NETHERITE")) return 2031;
        if (name().startsWith("DIAMOND")) return 1561;
        if (name().startsWith("IRON")) return 250;
        if (name().startsWith("STONE")) return 131;
        return 59;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public String translationKey() { return (isBlock() ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT); }

    /** Finds a material by name, case-insensitively, with or without the minecraft: prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        // Null gives null in this stub, while Bukkit rejects a null name with
        // IllegalArgumentException.
        if (name == null) return null;
        // Hyphens become underscores here, so "oak-log" finds OAK_LOG, while Bukkit strips
        // non-word characters instead.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * This lookup is as lenient as matchMaterial, while Bukkit's getMaterial needs the exact enum
     * name.
     */
    public static Material getMaterial(String name) { return matchMaterial(name); }
}
