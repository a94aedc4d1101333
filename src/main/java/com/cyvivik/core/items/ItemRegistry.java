/*
 * Parses item and rarity YAML files into ItemDefinition and RarityDefinition objects held in two
 * in-memory maps keyed by section name. Loading only adds or replaces entries, so clear() must run
 * first for a reload to drop ids that were removed from the files. Unknown source types and
 * materials fall back to defaults instead of failing, and enchant, attribute, skill and building
 * keys are case-normalised as they are read. The lookup methods return null or false for ids that
 * were never loaded.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and stores item and rarity definitions from YAML files.
 */
public final class ItemRegistry {
    private final Map<String, ItemDefinition> items = new HashMap<>();
    private final Map<String, RarityDefinition> rarities = new HashMap<>();

    public void clear() {
        items.clear();
        rarities.clear();
    }

    public int size() { return items.size(); }

    public ItemDefinition get(String id) { return items.get(id); }

    public boolean contains(String id) { return items.containsKey(id); }

    /**
     * An unmodifiable view, not a copy, so it reflects later loads and clears.
     */
    public Collection<ItemDefinition> allItems() { return Collections.unmodifiableCollection(items.values()); }

    public RarityDefinition getRarity(String id) { return rarities.get(id); }

    /**
     * YamlConfiguration.loadConfiguration yields an empty configuration for a missing or
     * unreadable file, which then ends in the warning below.
     */
    public void loadItemsFrom(File file) {
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection itemsSec = cfg.getConfigurationSection("items");
        if (itemsSec == null) {
            LogUtil.warn("items.yml does not contain 'items' section.");
            return;
        }
        // An id loaded again, from this or another file, replaces the earlier definition.
        for (String id : itemsSec.getKeys(false)) {
            ConfigurationSection is = itemsSec.getConfigurationSection(id);
            // Entries under "items" that are plain values rather than sections are skipped.
            if (is == null) continue;
            ItemDefinition def = new ItemDefinition(id);
            def.rarity = is.getString("rarity", def.rarity);

            // source
            String type = is.getString("source.type", "VANILLA").toUpperCase(Locale.ROOT);
            // An unknown type name silently becomes VANILLA.
            try { def.source.type = ItemDefinition.SourceType.valueOf(type); } catch (IllegalArgumentException ex) { def.source.type = ItemDefinition.SourceType.VANILLA; }
            def.source.oraxenId = is.getString("source.oraxen_id", "");
            String mat = is.getString("source.material", "STONE");
            // Matched case-insensitively, e.g. "diamond_sword" gives DIAMOND_SWORD; unknown names
            // become STONE.
            try { def.source.material = Material.valueOf(mat.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { def.source.material = Material.STONE; }

            // display
            def.display.name = is.getString("display.name", "");
            def.display.lore = is.getStringList("display.lore");
            // Flags are added to the definition's existing list, while lore above replaces it.
            def.display.flags.addAll(is.getStringList("display.flags"));
            def.display.glow = is.getBoolean("display.glow", false);
            def.display.unbreakable = is.getBoolean("display.unbreakable", false);
            // The default 0 makes ItemMetaApplier clear custom model data on vanilla items.
            def.display.customModelData = is.getInt("display.custom_model_data", 0);

            // enchants
            ConfigurationSection es = is.getConfigurationSection("enchants");
            if (es != null) {
                for (String key : es.getKeys(false)) {
                    // Upper-casing merges names differing only in case, with the later one
                    // winning; toEnchantmentKey lower-cases them again.
                    def.enchants.put(key.toUpperCase(Locale.ROOT), es.getInt(key));
                }
            }

            // attributes
            ConfigurationSection as = is.getConfigurationSection("attributes");
            if (as != null) {
                for (String key : as.getKeys(false)) {
                    // Dotted names such as generic.attack_damage become GENERIC.ATTACK_DAMAGE here
                    // and are lower-cased again by toAttributeKey.
                    def.attributes.put(key.toUpperCase(Locale.ROOT), as.getDouble(key));
                }
            }

            // stats
            ConfigurationSection ss = is.getConfigurationSection("stats");
            if (ss != null) {
                for (String key : ss.getKeys(false)) {
                    // Stat and combat-modifier keys keep their case because they go into the
                    // persistent-data strings as written.
                    def.stats.put(key, ss.getDouble(key));
                }
            }

            // combat modifiers
            ConfigurationSection cms = is.getConfigurationSection("combat_modifiers");
            if (cms != null) {
                for (String key : cms.getKeys(false)) {
                    def.combatModifiers.put(key, cms.getDouble(key));
                }
            }

            // mmo identity
            def.mmo.itemId = is.getString("mmo_identity.item_id", id);
            def.mmo.version = is.getInt("mmo_identity.version", 1);
            def.mmo.bindType = is.getString("mmo_identity.bind.type", "NONE");
            def.mmo.tags = is.getStringList("mmo_identity.tags");

            // requirements
            def.requirements.permissionsAny = is.getStringList("requirements.permissions_any");
            def.requirements.combatLevel = is.getInt("requirements.combat_level", 0);
            ConfigurationSection skillsSec = is.getConfigurationSection("requirements.skills");
            if (skillsSec != null) {
                for (String k : skillsSec.getKeys(false)) {
                    // Skill names are lower-cased and are the names RequirementEngine passes to
                    // the XP service.
                    def.requirements.skills.put(k.toLowerCase(Locale.ROOT), skillsSec.getInt(k));
                }
            }
            def.requirements.questTagsAll = is.getStringList("requirements.quest_tags_all");
            def.requirements.village.requiredVillage = is.getString("requirements.village.required_village", "");
            ConfigurationSection buildingsSec = is.getConfigurationSection("requirements.village.required_buildings");
            if (buildingsSec != null) {
                for (String k : buildingsSec.getKeys(false)) {
                    // Lower-cased like the keys VillageCraftCommands.setBuilding stores.
                    def.requirements.village.requiredBuildings.put(k.toLowerCase(Locale.ROOT), buildingsSec.getInt(k));
                }
            }

            // The definition is stored only after every field has been filled.
            items.put(id, def);
        }
    }

    /**
     * Missing fields take defaults, e.g. no nameColor gives "<white>", no weight gives 0, and an
     * existing rarity id is replaced.
     */
    public void loadRaritiesFrom(File file) {
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection rs = cfg.getConfigurationSection("rarities");
        if (rs == null) {
            LogUtil.warn("rarities.yml does not contain 'rarities' section.");
            return;
        }
        for (String id : rs.getKeys(false)) {
            ConfigurationSection r = rs.getConfigurationSection(id);
            if (r == null) continue;
            String nameColor = r.getString("nameColor", "<white>");
            boolean glow = r.getBoolean("glow", false);
            String prefix = r.getString("prefix", "");
            String loreHeader = r.getString("loreHeader", "");
            String dropColor = r.getString("dropColor", "<white>");
            int weight = r.getInt("weight", 0);
            rarities.put(id, new RarityDefinition(id, weight, nameColor, glow, prefix, loreHeader, dropColor));
        }
    }
}
