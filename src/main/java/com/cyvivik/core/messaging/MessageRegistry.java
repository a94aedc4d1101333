package com.cyvivik.core.messaging;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.YamlFile;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Manages loading and resolving messages from messages.yml
 * Provides type-safe access to messages using MessageKey enum
 */
public class MessageRegistry {
    
    private static MessageRegistry instance;
    private final RunestoneCore plugin;
    private final YamlFile messagesFile;
    private final Map<String, String> messageCache;
    private final MiniMessage miniMessage;
    
    private MessageRegistry(RunestoneCore plugin) {
        this.plugin = plugin;
        this.messagesFile = new YamlFile(plugin, "messages.yml");
        this.messageCache = new HashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        
        // Load messages on initialization
        loadMessages();
    }
    
    /**
     * Get the singleton instance of MessageRegistry
     * @param plugin The plugin instance (required for first initialization)
     * @return MessageRegistry instance
     */
    public static MessageRegistry getInstance(RunestoneCore plugin) {
        // Unsynchronized lazy creation; the plugin argument only matters on the first call.
        if (instance == null) {
            instance = new MessageRegistry(plugin);
        }
        return instance;
    }
    
    /**
     * Get the singleton instance of MessageRegistry
     * @return MessageRegistry instance
     * @throws IllegalStateException if not initialized yet
     */
    public static MessageRegistry getInstance() {
        // Unlike MessageFormatter, this never creates itself, so getInstance(RunestoneCore) must
        // run first.
        if (instance == null) {
            throw new IllegalStateException("MessageRegistry not initialized. Call getInstance(RunestoneCore) first.");
        }
        return instance;
    }
    
    /**
     * Load all messages from messages.yml into cache
     */
    public void loadMessages() {
        // Cleared before loading, so if the file fails to load every lookup returns the
        // missing-message text.
        messageCache.clear();
        
        try {
            messagesFile.load();
            ConfigurationSection messagesSection = messagesFile.getConfig().getConfigurationSection("messages");
            
            if (messagesSection != null) {
                loadMessagesRecursive(messagesSection, "");
            }
            
            // Also runs when the messages section is absent, logging zero messages.
            plugin.getLogger().info("Loaded " + messageCache.size() + " messages from messages.yml");
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load messages.yml", e);
        }
    }
    
    /**
     * Recursively load messages from a configuration section
     * @param section The configuration section to load
     * @param prefix The current key prefix
     */
    private void loadMessagesRecursive(ConfigurationSection section, String prefix) {
        for (String key : section.getKeys(false)) {
            // Nested sections are flattened into dotted keys; for example
            // messages.error.no_permission is stored as error.no_permission.
            String fullPath = prefix.isEmpty() ? key : prefix + "." + key;
            
            if (section.isConfigurationSection(key)) {
                loadMessagesRecursive(section.getConfigurationSection(key), fullPath);
            } else if (section.isString(key)) {
                messageCache.put(fullPath, section.getString(key));
            }
        }
    }
    
    /**
     * Get a raw message string for the given key
     * @param key The message key
     * @return The raw message string or a default error message
     */
    public String getMessage(MessageKey key) {
        // A missing key produces a red placeholder text naming the key instead of null.
        return messageCache.getOrDefault(key.getKey(), "<red>Missing message: " + key.getKey() + "</red>");
    }
    
    /**
     * Get a parsed Adventure Component for the given key
     * @param key The message key
     * @return Parsed Component
     */
    public Component getComponent(MessageKey key) {
        String message = getMessage(key);
        // Parsed without the legacy fallback, so malformed MiniMessage here throws instead of
        // falling back.
        return miniMessage.deserialize(message);
    }
    
    /**
     * Get a message with placeholders replaced
     * @param key The message key
     * @param placeholders Map of placeholder keys to values
     * @return Message string with placeholders replaced
     */
    public String getMessage(MessageKey key, Map<String, String> placeholders) {
        String message = getMessage(key);
        // Placeholders are substituted into the MiniMessage source before parsing, so values
        // containing tags are interpreted as markup.
        return PlaceholderEngine.replacePlaceholders(message, placeholders);
    }
    
    /**
     * Get a parsed Component with placeholders replaced
     * @param key The message key
     * @param placeholders Map of placeholder keys to values
     * @return Parsed Component with placeholders replaced
     */
    public Component getComponent(MessageKey key, Map<String, String> placeholders) {
        String message = getMessage(key, placeholders);
        return miniMessage.deserialize(message);
    }
    
    /**
     * Force reload messages from file
     */
    public void reload() {
        loadMessages();
    }
    
    /**
     * Get the underlying YamlFile for direct access if needed
     * @return The messages YamlFile
     */
    public YamlFile getMessagesFile() {
        return messagesFile;
    }
}
