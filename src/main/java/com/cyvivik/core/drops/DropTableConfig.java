/*
 * Holds the droptables.yml settings as public mutable fields, built by a single static load. load
 * copies the bundled default file into the data folder if it is absent, then reads the droptables
 * root: table definitions with weighted entries, mob-death rules keyed by upper-cased entity type
 * names, the supplemental hostile currency settings (include and exclude entity sets, a general
 * table list and medium and high bands with biome multiplier thresholds), and the debug_rolls
 * flag. Any failure is logged and whatever was parsed so far is returned, so callers get a
 * non-null config with defaults for missing parts.
 */
package com.cyvivik.core.drops;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public final class DropTableConfig {
	public boolean enabled = true;
	public boolean debugRolls = false;
	public final Map<String, DropTableDefinition> tables = new HashMap<>();
	public final Map<String, String> mobDeathRules = new HashMap<>(); // ENTITY_TYPE_NAME -> tableId
	public final List<String> supplementalHostileCurrencyMobDeathTables = new ArrayList<>();
	/**
	 * These thresholds keep 1.15 and 1.30 when the matching difficulty_bands section or its
	 * min_biome_multiplier key is absent.
	 */
	public double supplementalHostileCurrencyMediumMinBiomeMultiplier = 1.15D;
	public double supplementalHostileCurrencyHighMinBiomeMultiplier = 1.30D;
	public final List<String> supplementalHostileCurrencyMediumMobDeathTables = new ArrayList<>();
	public final List<String> supplementalHostileCurrencyHighMobDeathTables = new ArrayList<>();
	/**
	 * Both sets start empty and are filled only by parseEntityTypeOverrides.
	 */
	public final Set<EntityType> supplementalHostileCurrencyIncludeEntityTypes = EnumSet.noneOf(EntityType.class);
	public final Set<EntityType> supplementalHostileCurrencyExcludeEntityTypes = EnumSet.noneOf(EntityType.class);

	public static DropTableConfig load(RunestoneCore plugin) {
		DropTableConfig cfg = new DropTableConfig();
		try {
			File file = new File(plugin.getDataFolder(), "droptables.yml");
			if (!file.exists()) {
				plugin.saveResource("droptables.yml", false);
			}
			FileConfiguration yml = YamlConfiguration.loadConfiguration(file);
			ConfigurationSection root = yml.getConfigurationSection("droptables");
			// With no droptables root the defaults are returned untouched: enabled, with no tables
			// and no rules.
			if (root == null) return cfg;
			cfg.enabled = root.getBoolean("enabled", true);

			// tables
			ConfigurationSection tablesSec = root.getConfigurationSection("tables");
			if (tablesSec != null) {
				for (String id : tablesSec.getKeys(false)) {
					ConfigurationSection ts = tablesSec.getConfigurationSection(id);
					if (ts == null) continue;
					DropTableDefinition def = new DropTableDefinition(id);
					// rolls defaults to 1 and is not range-checked here.
					def.rolls = ts.getInt("rolls", 1);
					List<?> rawEntries = ts.getList("entries");
					if (rawEntries != null) {
						for (Object o : rawEntries) {
							try {
								@SuppressWarnings("unchecked")
								Map<String, Object> raw = (o instanceof Map) ? (Map<String, Object>) o : null;
								if (raw == null) continue;
								DropTableDefinition.Entry e = new DropTableDefinition.Entry();
								Object w = raw.get("weight");
								// A missing or non-numeric weight becomes 1; a fractional weight
								// such as 2.7 is truncated to 2.
								e.weight = (w instanceof Number) ? ((Number) w).intValue() : 1;
								String typeStr = String.valueOf(raw.getOrDefault("type", "RUNESTONE_ITEM"));
								// A missing type defaults to RUNESTONE_ITEM; "currency" is
								// upper-cased to CURRENCY, while an unknown name such as "coins"
								// makes valueOf throw, which the catch below logs so only that
								// entry is dropped.
								e.type = DropTableDefinition.Entry.Type.valueOf(typeStr.toUpperCase(Locale.ROOT));
								Object cur = raw.get("currency");
								// Every field is filled whatever the type: currency "primary",
								// amount 1.0 and empty item and oraxen ids when keys are missing.
								e.currency = cur == null ? "primary" : String.valueOf(cur);
								Object amt = raw.get("amount");
								e.amount = (amt instanceof Number) ? ((Number) amt).doubleValue() : 1.0D;
								Object iid = raw.get("item_id");
								e.itemId = iid == null ? "" : String.valueOf(iid);
								Object oid = raw.get("oraxen_id");
								e.oraxenId = oid == null ? "" : String.valueOf(oid);
								def.entries.add(e);
							} catch (Throwable t) {
								LogUtil.warn("Invalid drop entry in table " + id + ": " + t.getMessage());
							}
						}
					}
					// A table is stored even when none of its entries were valid.
					cfg.tables.put(id, def);
				}
			}

			// rules
			ConfigurationSection rulesSec = root.getConfigurationSection("rules");
			if (rulesSec != null) {
				ConfigurationSection mobDeath = rulesSec.getConfigurationSection("mob_death");
				if (mobDeath != null) {
					for (String k : mobDeath.getKeys(false)) {
						String table = mobDeath.getString(k, "");
						// Keys are upper-cased so lookups by EntityType name match, turning
						// "zombie" into "ZOMBIE"; the table id is stored untrimmed, as an empty
						// string when the key has no value.
						cfg.mobDeathRules.put(k.toUpperCase(Locale.ROOT), table);
					}
				}
				ConfigurationSection supplementalHostileCurrency = rulesSec.getConfigurationSection("supplemental_hostile_currency");
				if (supplementalHostileCurrency != null) {
					// Unknown entity names in either list are logged and skipped, so one bad name
					// doesn't discard the rest.
					parseEntityTypeOverrides(
							supplementalHostileCurrency.getStringList("include_entity_types"),
							cfg.supplementalHostileCurrencyIncludeEntityTypes,
							"include_entity_types");
					parseEntityTypeOverrides(
							supplementalHostileCurrency.getStringList("exclude_entity_types"),
							cfg.supplementalHostileCurrencyExcludeEntityTypes,
							"exclude_entity_types");
					// Table ids here and in both band lists are trimmed, and null or blank ones
					// are dropped.
					for (String tableId : supplementalHostileCurrency.getStringList("mob_death_tables")) {
						if (tableId == null) continue;
						String normalized = tableId.trim();
						if (!normalized.isEmpty()) {
							cfg.supplementalHostileCurrencyMobDeathTables.add(normalized);
						}
					}
					ConfigurationSection difficultyBands = supplementalHostileCurrency.getConfigurationSection("difficulty_bands");
					if (difficultyBands != null) {
						ConfigurationSection medium = difficultyBands.getConfigurationSection("medium");
						if (medium != null) {
							cfg.supplementalHostileCurrencyMediumMinBiomeMultiplier = medium.getDouble(
									"min_biome_multiplier",
									cfg.supplementalHostileCurrencyMediumMinBiomeMultiplier);
							for (String tableId : medium.getStringList("mob_death_tables")) {
								if (tableId == null) {
									continue;
								}
								String normalized = tableId.trim();
								if (!normalized.isEmpty()) {
									cfg.supplementalHostileCurrencyMediumMobDeathTables.add(normalized);
								}
							}
						}
						ConfigurationSection high = difficultyBands.getConfigurationSection("high");
						if (high != null) {
							cfg.supplementalHostileCurrencyHighMinBiomeMultiplier = high.getDouble(
									"min_biome_multiplier",
									cfg.supplementalHostileCurrencyHighMinBiomeMultiplier);
							for (String tableId : high.getStringList("mob_death_tables")) {
								if (tableId == null) {
									continue;
								}
								String normalized = tableId.trim();
								if (!normalized.isEmpty()) {
									cfg.supplementalHostileCurrencyHighMobDeathTables.add(normalized);
								}
							}
						}
					}
				}
			}

			// messaging
			ConfigurationSection messaging = root.getConfigurationSection("messaging");
			if (messaging != null) {
				cfg.debugRolls = messaging.getBoolean("debug_rolls", false);
			}
		} catch (Throwable t) {
			LogUtil.error("Failed to load droptables.yml: " + t.getMessage());
		}
		return cfg;
	}

	/**
	 * Adds each valid name to the given set after trimming and upper-casing, so " creeper "
	 * becomes CREEPER; pathKey is only used in the warning text.
	 */
	private static void parseEntityTypeOverrides(List<String> rawEntityTypes, Set<EntityType> out, String pathKey) {
		if (rawEntityTypes == null || rawEntityTypes.isEmpty()) {
			return;
		}
		for (String raw : rawEntityTypes) {
			if (raw == null) {
				continue;
			}
			String normalized = raw.trim();
			if (normalized.isEmpty()) {
				continue;
			}
			try {
				out.add(EntityType.valueOf(normalized.toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException ex) {
				LogUtil.warn("[Drops] Ignoring invalid supplemental_hostile_currency." + pathKey + " entry: " + raw);
			}
		}
	}
}
