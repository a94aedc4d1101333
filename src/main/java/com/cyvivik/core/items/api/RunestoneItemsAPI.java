package com.cyvivik.core.items.api;

import com.cyvivik.core.items.ItemFactory;
import com.cyvivik.core.items.ItemPdcKeys;
import com.cyvivik.core.items.RunestoneItemManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Static API for Runestone custom items: builds them from items.yml and reads back the identity,
 * rarity, stats and combat modifiers that ItemMetaApplier stores in the item's data container.
 */
public final class RunestoneItemsAPI {

    private RunestoneItemsAPI() {}

    /**
     * Builds a custom item; null when the items subsystem is not running or the id is unknown.
     */
    public static ItemStack getItemStack(String id, int amount) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        ItemFactory factory = mgr == null ? null : mgr.getFactory();
        if (factory == null || id == null || id.isBlank()) return null;
        return factory.build(id, amount, null);
    }

    /**
     * True for a stack carrying a Runestone item id; null-safe.
     */
    public static boolean isRunestoneItem(ItemStack item) {
        String id = getItemId(item);
        return id != null && !id.isBlank();
    }

    /**
     * The items.yml id, or null for anything that is not a Runestone item.
     */
    public static String getItemId(ItemStack item) {
        return readString(item, ItemPdcKeys.ITEM_ID);
    }

    /**
     * The rarity id, or null when the item has none.
     */
    public static String getRarityId(ItemStack item) {
        return readString(item, ItemPdcKeys.RARITY);
    }

    /**
     * Stats stored on the item; empty when there are none.
     */
    public static Map<String, Double> getStats(ItemStack item) {
        return decodeMap(readString(item, ItemPdcKeys.STATS));
    }

    /**
     * Combat modifiers stored on the item (e.g. lifesteal, armor_pen); empty when there are none.
     */
    public static Map<String, Double> getCombatModifiers(ItemStack item) {
        return decodeMap(readString(item, ItemPdcKeys.COMBAT_MODS));
    }

    private static String readString(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc == null) return null;
        try {
            return pdc.get(key, PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the "key=value;key=value" form ItemMetaApplier writes; malformed entries are skipped.
     */
    private static Map<String, Double> decodeMap(String encoded) {
        if (encoded == null || encoded.isBlank()) return Collections.emptyMap();
        Map<String, Double> out = new LinkedHashMap<>();
        for (String part : encoded.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                out.put(part.substring(0, eq).trim(), Double.parseDouble(part.substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
