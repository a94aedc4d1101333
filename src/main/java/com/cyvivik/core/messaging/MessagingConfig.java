package com.cyvivik.core.messaging;

import com.cyvivik.core.RunestoneCore;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Handles loading and hot-reloading of messaging configuration
 */
public class MessagingConfig {
    
    private final RunestoneCore plugin;
    private String globalPrefix;
    private final Map<MessageCategory, Boolean> prefixSettings;
    private boolean debugMode;
    
    public MessagingConfig(RunestoneCore plugin) {
        this.plugin = plugin;
        this.prefixSettings = new HashMap<>();
        // Loaded immediately so getters are valid right after construction.
        reload();
    }
    
    /**
     * Reload all configuration values from config.yml
     */
    public void reload() {
        loadGlobalPrefix();
        loadPrefixSettings();
        loadDebugMode();
    }
    
    private void loadGlobalPrefix() {
        // Unlike MessageFormatter, there is no fallback to core.prefix here.
        this.globalPrefix = plugin.getConfig().getString(
            "messaging.prefix", 
            "<gray>[<aqua>Runestone</aqua>]</gray> "
        );
    }
    
    private void loadPrefixSettings() {
        // Cleared first so the map is rebuilt entirely on each reload.
        prefixSettings.clear();
        
        ConfigurationSection prefixSection = plugin.getConfig().getConfigurationSection("messaging.use_prefix_for");
        
        // Either branch fills every category, so usePrefixFor's default only matters for null keys
        // not present.
        if (prefixSection != null) {
            // Load settings from config
            for (MessageCategory category : MessageCategory.values()) {
                String path = category.getConfigPath();
                boolean defaultValue = category.usePrefix();
                boolean enabled = prefixSection.getBoolean(path, defaultValue);
                prefixSettings.put(category, enabled);
            }
        } else {
            // Use defaults if no config section exists
            for (MessageCategory category : MessageCategory.values()) {
                prefixSettings.put(category, category.usePrefix());
            }
        }
    }
    
    private void loadDebugMode() {
        this.debugMode = plugin.getConfig().getBoolean("core.debug", false);
    }
    
    /**
     * Get the global message prefix
     * @return The global prefix string
     */
    public String getGlobalPrefix() {
        return globalPrefix;
    }
    
    /**
     * Check if a message category should use the prefix
     * @param category The message category to check
     * @return True if prefix should be used for this category
     */
    public boolean usePrefixFor(MessageCategory category) {
        return prefixSettings.getOrDefault(category, category.usePrefix());
    }
    
    /**
     * Get all prefix settings
     * @return Map of message categories to their prefix settings
     */
    public Map<MessageCategory, Boolean> getPrefixSettings() {
        // Returns a copy so callers cannot change the stored settings.
        return new HashMap<>(prefixSettings);
    }
    
    /**
     * Check if debug mode is enabled
     * @return True if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * Get the plugin instance
     * @return The RunestoneCore plugin instance
     */
    public RunestoneCore getPlugin() {
        return plugin;
    }
}
