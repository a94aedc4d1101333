package com.cyvivik.core.messaging;

/**
 * Type-safe message keys to prevent typos.
 * This enum should contain all message keys used throughout the application.
 */
public enum MessageKey {
    
    // Error messages
    ERROR_NO_PERMISSION("error.no_permission"),
    /**
     * The key strings must match dotted paths under the messages section of messages.yml, such as
     * messages.error.player_not_found.
     */
    ERROR_PLAYER_NOT_FOUND("error.player_not_found"),
    ERROR_INVALID_AMOUNT("error.invalid_amount"),
    ERROR_INSUFFICIENT_FUNDS("error.insufficient_funds"),
    ERROR_SELF_ACTION("error.self_action"),
    ERROR_COMMAND_USAGE("error.command_usage"),
    ERROR_WORLD_RULE_VIOLATION("error.world_rule_violation"),
    
    // Success messages
    SUCCESS_ACTION_COMPLETE("success.action_complete"),
    SUCCESS_BALANCE_UPDATED("success.balance_updated"),
    SUCCESS_TRANSFER_COMPLETE("success.transfer_complete"),
    SUCCESS_ACCOUNT_CREATED("success.account_created"),
    
    // Information messages
    INFO_RELOAD_COMPLETE("info.reload_complete"),
    INFO_CURRENT_BALANCE("info.current_balance"),
    INFO_HELP_HEADER("info.help_header"),
    INFO_HELP_COMMAND("info.help_command"),
    
    // Warning messages
    WARN_WORLD_RULE_VIOLATION("warn.world_rule_violation"),
    WARN_RATE_LIMIT_EXCEEDED("warn.rate_limit_exceeded"),
    
    // Staff messages
    STAFF_ALERT("staff.alert"),
    STAFF_PUNISHMENT_LOG("staff.punishment_log"),
    
    // System messages
    SYSTEM_STARTUP("system.startup"),
    SYSTEM_SHUTDOWN("system.shutdown"),
    SYSTEM_AUTOSAVE("system.autosave"),
    
    // Debug messages
    DEBUG_MESSAGE("debug.message"),
    DEBUG_CONFIG_LOADED("debug.config_loaded");
    
    /**
     * Dotted path looked up in MessageRegistry's flattened cache.
     */
    private final String key;
    
    MessageKey(String key) {
        this.key = key;
    }
    
    /**
     * Get the string key for this message
     * @return The message key string
     */
    public String getKey() {
        return key;
    }
    
    /**
     * Returns the dotted key rather than the constant name, so string concatenation prints the
     * config path.
     */
    @Override
    public String toString() {
        return key;
    }
}
