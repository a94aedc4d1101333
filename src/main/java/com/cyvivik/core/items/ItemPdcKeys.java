/*
 * Fixed persistent-data keys under the literal "rv" namespace that item code uses to tag stacks;
 * ItemMetaApplier writes item id, rarity, version, stats, combat modifiers and quest tags through
 * them.
 */
package com.cyvivik.core.items;

import org.bukkit.NamespacedKey;

/**
 * Centralized constant PDC keys for CoreItems.
 */
public final class ItemPdcKeys {
    private ItemPdcKeys() {}

    /**
     * Changing this changes every key below, so data already stored under the old keys would no
     * longer be found.
     */
    private static final String NS = "rv";

    public static final NamespacedKey ITEM_ID = new NamespacedKey(NS, "item_id");
    public static final NamespacedKey RARITY = new NamespacedKey(NS, "rarity");
    public static final NamespacedKey VERSION = new NamespacedKey(NS, "version");
    public static final NamespacedKey STATS = new NamespacedKey(NS, "stats");
    public static final NamespacedKey COMBAT_MODS = new NamespacedKey(NS, "combat_modifiers");
    public static final NamespacedKey QUEST_TAGS = new NamespacedKey(NS, "quest_tags");
    public static final NamespacedKey VILLAGE_REQ = new NamespacedKey(NS, "village_requirements");
    public static final NamespacedKey HEAD_KIND = new NamespacedKey(NS, "head_kind");
    public static final NamespacedKey HEAD_ENTITY = new NamespacedKey(NS, "head_entity");
    public static final NamespacedKey HEAD_OWNER = new NamespacedKey(NS, "head_owner");
}
