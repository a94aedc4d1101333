/*
 * Lists the punishment kinds, each with a display name, a text colour and a durable flag that is
 * false only for WARNING and KICK. The name is rendered as a coloured Adventure component, and
 * getFormattedDisplay converts that component to a legacy string.
 */
package com.cyvivik.core.moderation;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public enum PunishmentType {
    WARNING("Warning", NamedTextColor.YELLOW, false),
    KICK("Kick", NamedTextColor.RED, false),
    MUTE("Mute", NamedTextColor.AQUA, true),
    TEMP_MUTE("Temp Mute", NamedTextColor.AQUA, true),
    BAN("Ban", NamedTextColor.DARK_RED, true),
    TEMP_BAN("Temp Ban", NamedTextColor.DARK_RED, true),
    FREEZE("Freeze", NamedTextColor.LIGHT_PURPLE, true),
    JAIL("Jail", NamedTextColor.GOLD, true);
    
    private final String displayName;
    private final NamedTextColor color;
    private final boolean isDurable;
    
    PunishmentType(String displayName, NamedTextColor color, boolean isDurable) {
        this.displayName = displayName;
        this.color = color;
        this.isDurable = isDurable;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public NamedTextColor getColor() {
        return color;
    }
    
    public boolean isDurable() {
        return isDurable;
    }
    
    public Component getDisplayComponent() {
        return Component.text(displayName, color);
    }
    
    /**
     * Gets the formatted display string for use with Bukkit APIs that require legacy format.
     */
    public String getFormattedDisplay() {
        // legacySection writes the colour as a section-sign code in front of the name, for APIs
        // that take plain strings instead of components.
        return LegacyComponentSerializer.legacySection().serialize(getDisplayComponent());
    }
}
