/*
 * Builds a decorated copy of an item stack from an item definition, its rarity and the item
 * config, leaving the stack passed in unchanged. applyAll makes one pass over the copy's meta in a
 * fixed order: display name, lore, custom model data, flags and unbreakable, enchantments, glint,
 * attribute modifiers, then persistent-data identity entries. It writes the meta back only at the
 * end. The private helpers turn config strings into registry keys, derive repeatable modifier keys
 * from a hash of the item id and attribute name, and flatten maps into strings for storage.
 * Enchantments and attributes are looked up in the Paper registries each time the method runs.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MiniMessageUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Applies CoreItem metadata (name/lore/flags/enchants/attributes) to a copy of an item stack.
 */
public final class ItemMetaApplier {
    private ItemMetaApplier() {}

    /**
     * def and cfg are dereferenced without checks, so both must be non-null; rarity may be null,
     * in which case no header, color or rarity id is applied, and hadExistingLoreOrName only
     * affects whether the name is written.
     */
    public static ItemStack applyAll(ItemStack base,
                                     ItemDefinition def,
                                     RarityDefinition rarity,
                                     RunestoneItemConfig cfg,
                                     boolean hadExistingLoreOrName) {
        // A null base gives null rather than an empty stack, so callers must handle it.
        if (base == null) return null;
        // All later edits go to this clone's meta, which is why the caller's stack is left as it
        // was.
        ItemStack stack = base.clone();
        ItemMeta meta = stack.getItemMeta();
        // Without meta the clone is returned bare, with no name, lore or persistent-data id.
        if (meta == null) return stack;

        // Name
        if (cfg.overrideDisplayName || !hadExistingLoreOrName) {
            // An empty built name leaves whatever name the stack already had.
            String name = buildDisplayName(def, rarity);
            if (name != null && !name.isEmpty()) {
                Component comp = MiniMessageUtil.parse(name);
                meta.displayName(comp);
            }
        }

        // Lore (append by configuration)
        List<Component> newLore = new ArrayList<>();
        // With appendLore the existing lines stay first, then the rarity header, then the
        // definition lines; for example 2 existing, a header and 3 definition lines give 6 lines,
        // or 4 with appendLore off.
        if (cfg.appendLore && meta.lore() != null) {
            newLore.addAll(meta.lore());
        }
        if (rarity != null && rarity.loreHeader != null && !rarity.loreHeader.isEmpty()) {
            newLore.add(MiniMessageUtil.parse(rarity.loreHeader));
        }
        if (def.display.lore != null) {
            for (String line : def.display.lore) {
                newLore.add(MiniMessageUtil.parse(line));
            }
        }
        // Writing only a non-empty list means an item with no header and no definition lore keeps
        // its current lore even when appendLore is off.
        if (!newLore.isEmpty()) {
            meta.lore(newLore);
        }

        // Custom Model Data: vanilla only
        if (def.source.type == ItemDefinition.SourceType.VANILLA) {
            // A positive value becomes a single float, e.g. 1001 gives [1001.0]; zero or less
            // clears the component, and any error here is swallowed so the remaining steps still
            // run.
            try {
                if (def.display.customModelData > 0) {
                    CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
                    cmd.setFloats(List.of((float) def.display.customModelData));
                    meta.setCustomModelDataComponent(cmd);
                } else {
                    meta.setCustomModelDataComponent(null);
                }
            } catch (Throwable ignored) {
            }
        }

        // Flags & Unbreakable
        meta.setUnbreakable(def.display.unbreakable);
        // Names match ItemFlag constants regardless of case, e.g. "hide_attributes" gives
        // HIDE_ATTRIBUTES; unknown names are skipped silently, and the flags list must be
        // non-null.
        for (String f : def.display.flags) {
            try {
                ItemFlag flag = ItemFlag.valueOf(f.toUpperCase(Locale.ROOT));
                meta.addItemFlags(flag);
            } catch (IllegalArgumentException ignored) {}
        }

        // Remove existing enchants if override
        if (cfg.overrideEnchants) {
            // Runs before the configured enchants are added, so the stack's old enchants are not
            // mixed with them.
            meta.getEnchants().keySet().forEach(e -> meta.removeEnchant(e));
        }
        // Add configured enchants
        for (Map.Entry<String, Integer> e : def.enchants.entrySet()) {
            // An unparsable name, a missing registry or an unregistered key all end in the
            // "Unknown enchantment" debug line and the entry is skipped.
            NamespacedKey key = toEnchantmentKey(e.getKey());
            Enchantment ench = null;
            if (key != null) {
                Registry<Enchantment> enchRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT);
                if (enchRegistry != null) ench = enchRegistry.get(key);
            }
            if (ench != null) {
                try {
                    // Levels are raised to at least 1, e.g. 0 or -3 become 1; the true argument
                    // lets levels above the vanilla maximum through.
                    meta.addEnchant(ench, Math.max(1, e.getValue()), true);
                } catch (Throwable t) {
                    LogUtil.debug("Failed adding enchant " + e.getKey() + ": " + t.getMessage());
                }
            } else {
                LogUtil.debug("Unknown enchantment: " + e.getKey());
            }
        }
        // The glint is added only when no enchant survived the steps above, so items with real
        // enchants keep their visible list; hiding enchants also hides this level-1 placeholder.
        if (def.display.glow && meta.getEnchants().isEmpty()) {
            // Enchantment glint: add a placeholder enchant and hide it
            Enchantment glow = null;
            Registry<Enchantment> enchRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT);
            if (enchRegistry != null) glow = enchRegistry.get(NamespacedKey.minecraft("luck_of_the_sea"));
            if (glow != null) {
                meta.addEnchant(glow, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }

        // Attributes
        for (Map.Entry<String, Double> e : def.attributes.entrySet()) {
            // Keys arrive upper-cased from ItemRegistry; toAttributeKey lower-cases them again.
            String key = e.getKey();
            double amount = e.getValue();
            NamespacedKey attrKey = toAttributeKey(key);
            Attribute attr = null;
            if (attrKey != null) {
                Registry<Attribute> attrRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.ATTRIBUTE);
                if (attrRegistry != null) attr = attrRegistry.get(attrKey);
            }
            if (attr == null) {
                LogUtil.debug("Unknown attribute: " + key);
                continue;
            }
            try {
                // Stable modifier key derived from attribute + item id
                String norm = (attrKey.getNamespace() + ":" + attrKey.getKey()).replace(':', '_');
                // For minecraft:generic.attack_damage on item "sword" this gives
                // "attr_minecraft_generic.attack_damage_" plus the hash of
                // "sword::GENERIC_ATTACK_DAMAGE", so the same item and attribute always produce
                // the same modifier key.
                String local = "attr_" + norm + "_" + shortHash(def.id + "::" + key);
                NamespacedKey modKey = keyForModifier(local);
                // ADD_NUMBER with ANY adds the amount flat in whichever slot the item is held or
                // worn; a failure here skips only this attribute.
                AttributeModifier mod = new AttributeModifier(modKey, amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY);
                meta.addAttributeModifier(attr, mod);
            } catch (Throwable ignored) {}
        }

        // PDC identity and extras
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Item id and version are written on every call; rarity only when one was given.
        pdc.set(ItemPdcKeys.ITEM_ID, PersistentDataType.STRING, def.id);
        if (rarity != null) {
            pdc.set(ItemPdcKeys.RARITY, PersistentDataType.STRING, rarity.id);
        }
        pdc.set(ItemPdcKeys.VERSION, PersistentDataType.INTEGER, def.mmo.version);
        // Encode maps as simple strings
        if (!def.stats.isEmpty()) {
            // Empty stat and modifier maps write nothing rather than an empty string.
            pdc.set(ItemPdcKeys.STATS, PersistentDataType.STRING, encodeMap(def.stats));
        }
        if (!def.combatModifiers.isEmpty()) {
            pdc.set(ItemPdcKeys.COMBAT_MODS, PersistentDataType.STRING, encodeMap(def.combatModifiers));
        }
        if (!def.mmo.tags.isEmpty()) {
            // Tags are joined with commas, e.g. ["a","b"] is stored as "a,b".
            pdc.set(ItemPdcKeys.QUEST_TAGS, PersistentDataType.STRING, String.join(",", def.mmo.tags));
        }

        // None of the meta edits reach the stack until this call.
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Prefixes the rarity color to the raw name as one MiniMessage string, e.g. "<gold>" and
     * "Blade" give "<gold>Blade"; a null name counts as empty, so with no rarity it returns "" and
     * applyAll sets no name.
     */
    private static String buildDisplayName(ItemDefinition def, RarityDefinition rarity) {
        String name = def.display.name;
        if (name == null) name = "";
        if (rarity != null && rarity.nameColor != null && !rarity.nameColor.isEmpty()) {
            // Keep as MiniMessage string; MiniMessage supports coloring inline
            return rarity.nameColor + name; // will be parsed fully by MiniMessage
        }
        return name;
    }

    /**
     * UUID.nameUUIDFromBytes is name-based (MD5), so the same input always yields the same UUID.
     */
    private static UUID stableUuid(String input) {
        return UUID.nameUUIDFromBytes(("rv:" + input).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trims the name, maps the alias LUCK to luck_of_the_sea, parses namespaced names in lower
     * case, and puts bare names in the minecraft namespace, e.g. "SHARPNESS" gives
     * minecraft:sharpness; NamespacedKey.fromString returns null for an invalid key.
     */
    private static NamespacedKey toEnchantmentKey(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.trim();
        if (s.equalsIgnoreCase("LUCK")) s = "luck_of_the_sea";
        if (s.contains(":")) return NamespacedKey.fromString(s.toLowerCase(Locale.ROOT));
        s = s.toLowerCase(Locale.ROOT);
        return NamespacedKey.minecraft(s);
    }

    /**
     * Namespaced names are parsed and dotted names go straight into the minecraft namespace in
     * lower case; a name with no underscore, or one starting with it, is left unchanged by the dot
     * conversion, e.g. "ARMOR" gives minecraft:armor either way.
     */
    private static NamespacedKey toAttributeKey(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.trim();
        if (s.contains(":")) return NamespacedKey.fromString(s.toLowerCase(Locale.ROOT));
        // A bare name with no dot is used lower-cased when the registry knows it; otherwise its
        // first underscore is turned into a dot, e.g. "GENERIC_ATTACK_DAMAGE" becomes
        // "generic.attack_damage".
        if (s.contains(".")) return NamespacedKey.minecraft(s.toLowerCase(Locale.ROOT));
        String lower = s.toLowerCase(Locale.ROOT);
        Registry<Attribute> attrRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.ATTRIBUTE);
        if (attrRegistry != null && attrRegistry.get(NamespacedKey.minecraft(lower)) != null) {
            return NamespacedKey.minecraft(lower);
        }
        int idx = lower.indexOf('_');
        if (idx > 0) lower = lower.substring(0, idx) + "." + lower.substring(idx + 1);
        return NamespacedKey.minecraft(lower);
    }

    /**
     * Uses the plugin's own namespace when its instance is set; otherwise a fixed "runestonecore"
     * namespace, where fromString returns null if the local part is not a valid key.
     */
    private static NamespacedKey keyForModifier(String localKey) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin != null) return new NamespacedKey(plugin, localKey);
        return NamespacedKey.fromString("runestonecore:" + localKey);
    }

    /**
     * Hex of the UUID's int hash, so 1 to 8 lower-case hex digits without leading zeros.
     */
    private static String shortHash(String s) {
        UUID u = stableUuid(s);
        return Integer.toHexString(u.hashCode());
    }

    /**
     * Joins entries as key=value with ';' in the map's iteration order, using Double's text form,
     * e.g. dmg 5 and crit 0.1 give "dmg=5.0;crit=0.1"; an empty map gives "".
     */
    private static String encodeMap(Map<String, Double> map) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Double> e : map.entrySet()) {
            if (!first) sb.append(';');
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
