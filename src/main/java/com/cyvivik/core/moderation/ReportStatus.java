/*
 * Lists the four states a report can be in, each with a display label and a text color.
 * getDisplayComponent builds colored text, and getFormattedDisplay turns that text into a string
 * with legacy section-sign color codes. ReportManager filters and counts reports by comparing
 * these constants.
 */
package com.cyvivik.core.moderation;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Report status
 */
public enum ReportStatus {
    PENDING("Pending", NamedTextColor.YELLOW),
    INVESTIGATING("Investigating", NamedTextColor.GOLD),
    RESOLVED("Resolved", NamedTextColor.GREEN),
    DISMISSED("Dismissed", NamedTextColor.RED);

    private final String name;
    private final NamedTextColor color;

    ReportStatus(String name, NamedTextColor color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public NamedTextColor getColor() {
        return color;
    }
    
    public Component getDisplayComponent() {
        return Component.text(name, color);
    }
    
    public String getFormattedDisplay() {
        return LegacyComponentSerializer.legacySection().serialize(getDisplayComponent());
    }
}
