package com.cyvivik.core.messaging;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Constants need not match MessageCategory; there is no STAFF prefix here.
 */
public enum Prefix {
    SYSTEM(NamedTextColor.GOLD, "[System]"),
    SUCCESS(NamedTextColor.GREEN, "[Success]"),
    ERROR(NamedTextColor.RED, "[Error]"),
    WARN(NamedTextColor.YELLOW, "[Warn]"),
    INFO(NamedTextColor.AQUA, "[Info]"),
    DEBUG(NamedTextColor.LIGHT_PURPLE, "[Debug]");

    private final NamedTextColor color;
    private final String text;

    /**
     * Labels are fixed in code, not read from configuration.
     */
    Prefix(NamedTextColor color, String text) {
        this.color = color;
        this.text = text;
    }

    /**
     * Gets the ready-to-use prefix component.
     * Example: [Success]
     * @return A bold, colored component with a trailing space.
     */
    public Component getComponent() {
        // Create the main prefix text
        TextComponent prefix = Component.text(text)
                .color(color)
                .decorate(TextDecoration.BOLD);

        // Return the prefix with a single space appended
        return prefix.append(Component.text(" "));
    }
}
