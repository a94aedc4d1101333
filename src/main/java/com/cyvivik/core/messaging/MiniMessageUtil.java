package com.cyvivik.core.messaging;

import net.kyori.adventure.text.Component;

/**
 * Static MiniMessage parsing for item names, lore and messages.
 * Needs no initialisation, so it works before the plugin has started.
 */
public final class MiniMessageUtil {

    private MiniMessageUtil() {
    }

    /**
     * Parses a MiniMessage string into a Component, through the same path as
     * {@link MessageFormatter#parseMessage(String)}.
     *
     * @param message the MiniMessage text, e.g. "<gold>Sword</gold>"
     * @return the parsed Component (empty for null or empty text)
     */
    public static Component parse(String message) {
        return MessageFormatter.parseMessage(message);
    }
}
