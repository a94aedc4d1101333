package com.cyvivik.core.messaging;

import net.kyori.adventure.text.Component;

/**
 * Static colour formatting for plain strings.
 * Needs no initialisation, so LogUtil can use it before the plugin has started.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Formats a MiniMessage string (with '&' legacy codes as fallback) into a Component.
     * Uses the same parsing as {@link MessageFormatter#parseMessage(String)}; null or empty text
     * gives an empty component.
     *
     * @param message the text to format
     * @return the formatted Component
     */
    public static Component format(String message) {
        return MessageFormatter.parseMessage(message);
    }
}
