/*
 * Collects a recipient, a category, message content and placeholders through the Builder, then
 * send() turns them into one Component and delivers it. Content comes from, in order of
 * precedence, a prebuilt component, a MessageKey looked up in MessageRegistry, or a raw string run
 * through PlaceholderEngine. Text content is passed to MessageFormatter.formatWithCategory, which
 * prepends the global prefix when the category's prefix setting allows it.
 */
package com.cyvivik.core.messaging;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Represents the context for a message being sent, providing comprehensive
 * information about the message formatting and delivery option
 */
public class MessageContext {
    
    private final Audience audience;
    private final MessageCategory category;
    private final MessageKey key;
    /**
     * This is the Builder's own map, not a copy, so calling placeholder() on a builder after
     * build() also changes contexts already built from it.
     */
    private final Map<String, String> placeholders;
    /**
     * Only the raw-message path reads this, to fill player placeholders such as <player>; keyed
     * messages get only the explicit placeholders.
     */
    private Player player;
    private CommandSender sender;
    private String rawMessage;
    private Component component;
    
    private MessageContext(Builder builder) {
        this.audience = builder.audience;
        this.category = builder.category;
        this.key = builder.key;
        this.placeholders = builder.placeholders;
        this.player = builder.player;
        this.sender = builder.sender;
        this.rawMessage = builder.rawMessage;
        this.component = builder.component;
    }
    
    /**
     * Send this message context to the specified audience
     */
    public void send() {
        // With no recipient the message is dropped silently rather than throwing.
        if (audience == null) {
            return;
        }
        
        Component messageToSend;
        
        // A prebuilt component is sent as is: it skips the prefix, category formatting and
        // placeholder replacement.
        if (component != null) {
            // Use pre-built component
            messageToSend = component;
        } else {
            // Resolve message content
            String messageContent = resolveMessageContent();
            
            // Format with category styling
            messageToSend = MessageFormatter.getInstance().formatWithCategory(category, messageContent);
        }
        
        // Send the message
        audience.sendMessage(messageToSend);
    }
    
    /**
     * Resolve the message content based on key, raw message, and placeholders
     */
    private String resolveMessageContent() {
        String content;
        
        // A key takes precedence over a raw message when both are set; an unknown key yields the
        // registry's red "Missing message" text instead of failing.
        if (key != null) {
            // Resolve using MessageRegistry
            content = MessageRegistry.getInstance().getMessage(key, placeholders);
        } else if (rawMessage != null) {
            // Use raw message with placeholder processing
            content = PlaceholderEngine.processMessage(rawMessage, player, placeholders);
        } else {
            // This fallback still passes through the formatter, so the default INFO category gives
            // it the prefix when prefixes are enabled for INFO.
            content = "<red>No message content provided</red>";
        }
        
        return content;
    }
    
    /**
     * Builder for creating MessageContext instances
     */
    public static class Builder {
        private Audience audience;
        private MessageCategory category = MessageCategory.INFO;
        private MessageKey key;
        private final Map<String, String> placeholders = new HashMap<>();
        private Player player;
        private CommandSender sender;
        private String rawMessage;
        private Component component;
        
        public Builder audience(Audience audience) {
            this.audience = audience;
            return this;
        }
        
        /**
         * player() and sender() both overwrite the audience, so the last of audience(), player()
         * or sender() decides the recipient; forPlayer(p).audience(a) sends to a but keeps p for
         * placeholders.
         */
        public Builder player(Player player) {
            this.player = player;
            this.audience = player;
            return this;
        }
        
        public Builder sender(CommandSender sender) {
            this.sender = sender;
            this.audience = sender;
            return this;
        }
        
        public Builder category(MessageCategory category) {
            this.category = category;
            return this;
        }
        
        public Builder key(MessageKey key) {
            this.key = key;
            return this;
        }
        
        public Builder message(String message) {
            this.rawMessage = message;
            return this;
        }
        
        public Builder component(Component component) {
            this.component = component;
            return this;
        }
        
        /**
         * A repeated key replaces the earlier value, and placeholders() likewise overwrites
         * entries with matching names.
         */
        public Builder placeholder(String key, String value) {
            this.placeholders.put(key, value);
            return this;
        }
        
        public Builder placeholders(Map<String, String> placeholders) {
            this.placeholders.putAll(placeholders);
            return this;
        }
        
        public MessageContext build() {
            return new MessageContext(this);
        }
    }
    
    // Static factory methods for convenience
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder forPlayer(Player player) {
        return new Builder().player(player);
    }
    
    public static Builder forSender(CommandSender sender) {
        return new Builder().sender(sender);
    }
}
