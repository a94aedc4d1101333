package com.cyvivik.core.messaging;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.regex.Pattern;

/**
 * Centralized message formatting system using Adventure API for MiniMessage parsing.
 * Handles category-specific styling, configurable prefixes, and proper color code translation.
 */
public class MessageFormatter {
    
    private static volatile MessageFormatter instance;
    private final RunestoneCore plugin;
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    // Legacy fallback understands '&' colour codes and '&#' hex colours.
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.builder()
            .character('&')
            .hexCharacter('#')
            .build();
    // Matches an '&' colour/format code or the start of an '&#' hex colour.
    private static final Pattern LEGACY_CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR#]");
    
    // Configuration cache
    private String globalPrefix;
    private boolean[] prefixEnabled;
    
    /**
     * Get the singleton instance of MessageFormatter
     * @param plugin The plugin instance (required for first initialization)
     * @return MessageFormatter instance
     */
    public static MessageFormatter getInstance(RunestoneCore plugin) {
        // Checked before the fast path, so null is rejected even when an instance already exists.
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        
        // Double-checked locking; the field is volatile so a fully constructed instance is seen by
        // other threads.
        MessageFormatter local = instance;
        if (local != null) return local;
        
        synchronized (MessageFormatter.class) {
            // The plugin argument is only used on first creation; later calls ignore it.
            if (instance == null) {
                instance = new MessageFormatter(plugin);
            }
            return instance;
        }
    }
    
    /**
     * Get the singleton instance of MessageFormatter
     * Requires RunestoneCore.getInstance() to be available
     * @return MessageFormatter instance
     */
    public static MessageFormatter getInstance() {
        MessageFormatter local = instance;
        // Lazily creates the instance from the static plugin when nobody initialised it first.
        if (local != null) return local;
        
        // Try to get from static RunestoneCore instance
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin != null) {
            return getInstance(plugin);
        }
        
        throw new IllegalStateException("MessageFormatter not initialized and RunestoneCore instance is not available.");
    }
    
    private MessageFormatter(RunestoneCore plugin) {
        this.plugin = plugin;
        
        loadConfiguration();
    }
    
    /**
     * Load configuration for message formatting
     */
    public void loadConfiguration() {
        // Prefer messaging.prefix if present; else fall back to core.prefix
        final String DEFAULT_PREFIX = "<gray>[<aqua>Runestone</aqua>]</gray> ";
        String configuredMessagingPrefix = null;
        try {
            // Config access is wrapped so a failure here falls back to core.prefix instead of
            // aborting construction.
            if (plugin.getConfig() != null && plugin.getConfig().contains("messaging.prefix")) {
                configuredMessagingPrefix = plugin.getConfig().getString("messaging.prefix", DEFAULT_PREFIX);
            }
        } catch (Exception ignored) {}

        // An empty messaging.prefix counts as unset and falls through to core.prefix.
        if (configuredMessagingPrefix != null && !configuredMessagingPrefix.isEmpty()) {
            this.globalPrefix = configuredMessagingPrefix;
        } else {
            this.globalPrefix = CoreConfig.getString("core.prefix", DEFAULT_PREFIX);
        }
        
        // Cache which categories use prefixes
        this.prefixEnabled = new boolean[MessageCategory.values().length];
        for (MessageCategory category : MessageCategory.values()) {
            String path = "messaging.use_prefix_for." + category.getConfigPath();
            this.prefixEnabled[category.ordinal()] = CoreConfig.getBoolean(path, category.usePrefix());
        }
    }
    
    
    /**
     * Format a message with category styling and optional prefix
     * @param category The message category
     * @param message The message content (can be raw color codes or MiniMessage)
     * @return Formatted Component
     */
    public Component formatMessage(MessageCategory category, String message) {
        // Parse the message content
        Component content = parseMessage(message);
        
        // Apply prefix if enabled for this category
        if (shouldUsePrefix(category)) {
            // The prefix is reparsed on every call, so a reload takes effect on the next message.
            Component prefix = parseMessage(globalPrefix);
            return prefix.append(content);
        }
        
        return content;
    }
    
    /**
     * Format a message with category styling and the category's prefix setting
     * @param category The message category
     * @param message The message content
     * @return Formatted Component
     */
    public Component formatWithCategory(MessageCategory category, String message) {
        // Apply category-specific styling
        String styledMessage = applyCategoryStyling(category, message);
        return formatMessage(category, styledMessage);
    }
    
    /**
     * Parse a message string into a Component using MiniMessage
     * Handles both raw legacy colors and MiniMessage tags
     * @param message The message string to parse
     * @return Parsed Component
     */
    public static Component parseMessage(String message) {
        // Null and empty strings both yield an empty component rather than an exception.
        if (message == null || message.isEmpty()) {
            return Component.empty();
        }
        
        // Strings containing '&' colour codes use legacy parsing; MiniMessage would keep them as
        // literal text.
        if (LEGACY_CODE.matcher(message).find()) {
            return legacySerializer.deserialize(message);
        }
        try {
            // First try MiniMessage parsing
            return miniMessage.deserialize(message);
        } catch (Exception e) {
            // Fallback to legacy color code parsing
            return legacySerializer.deserialize(message);
        }
    }
    
    private String applyCategoryStyling(MessageCategory category, String message) {
        // No category-specific styling is applied; the message is returned as-is
        return message;
    }
    
    private boolean shouldUsePrefix(MessageCategory category) {
        // Covers use before configuration has loaded or categories added after the cache was
        // built.
        if (prefixEnabled == null || category.ordinal() >= prefixEnabled.length) {
            return category.usePrefix(); // fallback to default
        }
        return prefixEnabled[category.ordinal()];
    }
    
    /**
     * Get the global prefix as a Component
     * @return Prefix Component
     */
    public Component getGlobalPrefix() {
        return parseMessage(globalPrefix);
    }
    
    /**
     * Force reload configuration
     */
    public void reload() {
        loadConfiguration();
    }
}
