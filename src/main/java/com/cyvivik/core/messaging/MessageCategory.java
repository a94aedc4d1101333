package com.cyvivik.core.messaging;

/**
 * Represents different categories of messages for consistent formatting
 */
public enum MessageCategory {
    
    /**
     * Error messages
     */
    ERROR("error", true),
    
    /**
     * Success messages
     */
    SUCCESS("success", true),
    
    /**
     * Informational messages
     */
    INFO("info", true),
    
    /**
     * Warning messages
     */
    WARN("warn", true),
    
    /**
     * Staff messages
     */
    STAFF("staff", true),
    
    /**
     * System messages - no prefix by default
     */
    SYSTEM("system", false),
    
    /**
     * Debug messages - no prefix by default
     */
    DEBUG("debug", false);
    
    /**
     * The config path is the last segment of messaging.use_prefix_for.<path>, so renaming it
     * changes which config key this category reads.
     */
    private final String configPath;
    /**
     * Default used when the config gives no value for this category; SYSTEM and DEBUG default to
     * no prefix.
     */
    private final boolean usePrefix;
    
    MessageCategory(String configPath, boolean usePrefix) {
        this.configPath = configPath;
        this.usePrefix = usePrefix;
    }
    
    /**
     * Get the configuration path for this message category
     * @return The config path used in messaging.use_prefix_for section
     */
    public String getConfigPath() {
        return configPath;
    }
    
    /**
     * Get the default prefix setting for this category
     * @return True if this category should use prefix by default
     */
    public boolean usePrefix() {
        return usePrefix;
    }
}
