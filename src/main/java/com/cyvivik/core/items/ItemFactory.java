/*
 * Builds an ItemStack for a registered item id by choosing a base stack and then handing it to
 * ItemMetaApplier with the item's rarity and config. Oraxen-sourced items come from the Oraxen
 * bridge, or from a placeholder when Oraxen is absent or its build fails, unless config requires
 * Oraxen, in which case null is returned; vanilla items start from the definition's material. An
 * optional StringBuilder receives short trace tokens naming the path taken.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.messaging.MiniMessageUtil;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactory {
    private final ItemRegistry registry;
    private final RunestoneItemConfig cfg;
    private final OraxenBridge oraxen;

    public ItemFactory(ItemRegistry registry, RunestoneItemConfig cfg, OraxenBridge oraxen) {
        this.registry = registry;
        this.cfg = cfg;
        this.oraxen = oraxen;
    }

    public ItemStack build(String id, int amount, StringBuilder debugOut) {
        ItemDefinition def = registry.get(id);
        // Unknown ids give null, which callers report as a build failure.
        if (def == null) return null;

        ItemStack base;
        // Tells ItemMetaApplier whether the base already carries a display name or non-empty lore;
        // it becomes true only for a successful Oraxen build with such meta.
        boolean hadExisting = false;

        if (def.source.type == ItemDefinition.SourceType.ORAXEN) {
            if (!oraxen.isOraxenPresent()) {
                if (cfg.requireOraxenForOraxenItems) return null;
                base = OraxenBridge.placeholderMissing(def.source.oraxenId, amount);
                hadExisting = false;
                if (debugOut != null) debugOut.append("oraxen_missing;placeholder ");
            } else {
                ItemStack built = oraxen.buildOraxenItem(def.source.oraxenId, amount);
                if (built == null) {
                    if (cfg.requireOraxenForOraxenItems) return null;
                    base = OraxenBridge.placeholderMissing(def.source.oraxenId, amount);
                    if (debugOut != null) debugOut.append("oraxen_build_failed;placeholder ");
                } else {
                    base = built;
                    ItemMeta im = base.getItemMeta();
                    hadExisting = (im != null) && (im.displayName() != null || (im.lore() != null && !im.lore().isEmpty()));
                    if (debugOut != null) debugOut.append("oraxen_built ");
                }
            }
        } else {
            // Amount is floored at 1 here, while the Oraxen paths pass it unchanged.
            base = new ItemStack(def.source.material, Math.max(1, amount));
            hadExisting = false;
        }

        RarityDefinition rarity = registry.getRarity(def.rarity);
        ItemStack applied = ItemMetaApplier.applyAll(base, def, rarity, cfg, hadExisting);

        // Label the barrier placeholder when Oraxen is absent
        if (applied.getType() == Material.BARRIER
                && def.source.type == ItemDefinition.SourceType.ORAXEN
                && !oraxen.isOraxenPresent()
                && !cfg.requireOraxenForOraxenItems) {
            ItemMeta meta = applied.getItemMeta();
            meta.displayName(MiniMessageUtil.parse("<red>Missing Oraxen item: " + def.source.oraxenId + "</red>"));
            applied.setItemMeta(meta);
        }
        return applied;
    }
}
