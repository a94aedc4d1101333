/*
 * Reads the item subsystem's settings once, at construction, into public final fields, so a
 * settings change needs a new instance. Booleans come from CoreConfig and from the merge_behavior,
 * enforcement, messaging and combat_modifiers sections of ConfigManager. Each field falls back to
 * a default when its section or key is absent. A default can differ between a missing section and
 * a missing key.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Config-backed options for item factory + enforcement.
 */
public final class RunestoneItemConfig {

    public final boolean enabled;
    public final boolean requireOraxenForOraxenItems;

    public final boolean appendLore;
    public final boolean overrideDisplayName;
    public final boolean overrideEnchants;

    public final boolean enforcementEnabled;
    public final boolean blockUse;
    public final boolean blockEquip;
    public final boolean blockCraft;

    public final String messageOnFail;
    public final boolean msgActionbar;
    public final boolean msgChat;
    // --- Combat modifier config ---
    public final boolean combatModsEnabled;
    public final boolean srcMainhand;
    public final boolean srcOffhand;
    public final boolean srcArmor;
    public final double  clampMaxLifesteal;
    public final double  clampMaxArmorPen;

    public RunestoneItemConfig() {
        this.enabled = CoreConfig.getBoolean("items.enabled", true);
        this.requireOraxenForOraxenItems = CoreConfig.getBoolean("items.require_oraxen_for_oraxen_items", true);

        ConfigurationSection merge = ConfigManager.getSection("items.merge_behavior");
        // The || short-circuits on a missing section, so a missing section and a missing key both
        // give true.
        this.appendLore = merge == null || merge.getBoolean("append_lore", true);
        // Defaults differ here: with no merge_behavior section this is false, but if the section
        // exists and lacks the key, getBoolean's fallback makes it true.
        this.overrideDisplayName = merge != null && merge.getBoolean("override_display_name", true);
        this.overrideEnchants = merge != null && merge.getBoolean("override_enchants", false);

        ConfigurationSection enf = ConfigManager.getSection("items.enforcement");
        // All four enforcement flags are true whether the section or the key is missing, so
        // enforcement stays on unless it is set to false.
        this.enforcementEnabled = enf == null || enf.getBoolean("enabled", true);
        this.blockUse = enf == null || enf.getBoolean("block_use_if_requirements_fail", true);
        this.blockEquip = enf == null || enf.getBoolean("block_equip_if_requirements_fail", true);
        this.blockCraft = enf == null || enf.getBoolean("block_craft_if_requirements_fail", true);
        // Both branches give the same fallback text, and it is stored as the raw tagged string
        // without parsing.
        this.messageOnFail = enf == null ? "<red>You do not meet the requirements to use this item.</red>"
                : enf.getString("message_on_fail", "<red>You do not meet the requirements to use this item.</red>");

        ConfigurationSection msg = ConfigManager.getSection("items.messaging");
        this.msgActionbar = msg == null || msg.getBoolean("actionbar", true);
        this.msgChat = msg == null || msg.getBoolean("chat", true);

        // --- Combat modifiers ---
        ConfigurationSection cm = com.cyvivik.core.config.ConfigManager.getSection("items.combat_modifiers");
        this.combatModsEnabled = cm == null || cm.getBoolean("enabled", true);
        // sources is read only under combat_modifiers, so a missing parent leaves src null.
        org.bukkit.configuration.ConfigurationSection src = cm == null ? null : cm.getConfigurationSection("sources");
        // Mainhand defaults to on and offhand and armor to off, whether the sources section or the
        // key is missing.
        this.srcMainhand = src == null || src.getBoolean("mainhand", true);
        this.srcOffhand  = src != null && src.getBoolean("offhand", false);
        this.srcArmor    = src != null && src.getBoolean("armor", false);
        org.bukkit.configuration.ConfigurationSection clamps = cm == null ? null : cm.getConfigurationSection("clamps");
        // The same 0.10 and 0.50 defaults apply for a missing clamps section and a missing key;
        // configured values are stored without range checks.
        this.clampMaxLifesteal = clamps == null ? 0.10 : clamps.getDouble("max_lifesteal", 0.10);
        this.clampMaxArmorPen  = clamps == null ? 0.50 : clamps.getDouble("max_armor_pen", 0.50);
    }
}
