/*
 * Holds dotted configuration paths, grouped by subsystem, as string constants for callers to pass
 * to lookups such as CoreConfig's getters. The class has only constants and a private constructor,
 * so it keeps no state and needs no call order.
 */
package com.cyvivik.core.config;

/**
 * Canonical configuration paths for RunestoneCore.
 * Provides standardized access to configuration values.
 */
public final class ConfigPaths {
    
    /**
     * The private constructor blocks instances, so the class is used only through its static
     * fields.
     */
    private ConfigPaths() {}
    
    // Core system
    public static final String CORE_PREFIX = "core.prefix";
    /**
     * CooldownListener reads the same literal "core.debug" through CoreConfig.getBoolean rather
     * than this constant, so changing this value would not move that check.
     */
    public static final String DEBUG_ENABLED = "core.debug";
    
    // Core storage (canonical)
    public static final String CORE_STORAGE_TYPE = "core.storage.type";
    /**
     * The two legacy paths repeat the trailing part of their core counterparts without the leading
     * "core." segment, so the two forms name different keys in the same file.
     */
    public static final String LEGACY_STORAGE_TYPE = "storage.type";
    public static final String CORE_STORAGE_SQLITE_FILE = "core.storage.sqlite.file";
    public static final String LEGACY_STORAGE_SQLITE_FILE = "storage.sqlite.file";
    
    // Storage system (same path as CORE_STORAGE_TYPE)
    public static final String STORAGE_TYPE = "core.storage.type";
    
    // Moderation system
    public static final String MODERATION_ENABLED = "moderation.enabled";
    /**
     * Read with the one-argument CoreConfig.getBoolean, a missing staff chat flag comes back as
     * false.
     */
    public static final String STAFF_CHAT_ENABLED = "moderation.staff_chat.enabled";
    public static final String STAFF_CHAT_FORMAT = "moderation.staff_chat.format";
    public static final String STAFF_CHAT_USE_PERMISSION = "moderation.staff_chat.use_permission";
    public static final String STAFF_CHAT_SEE_PERMISSION = "moderation.staff_chat.see_permission";
    
    // Freeze system
    public static final String FREEZE_MESSAGE = "moderation.freeze.frozen_message";
    public static final String UNFREEZE_MESSAGE = "moderation.freeze.unfrozen_message";
    
    // Warnings system
    public static final String WARNINGS_ENABLED = "moderation.warnings.enabled";
    /**
     * Read with the one-argument CoreConfig.getInt, a missing maximum comes back as 0, so callers
     * that want another limit pass their own default.
     */
    public static final String WARNINGS_MAX = "moderation.warnings.max_warnings";
    public static final String WARNINGS_OVERFLOW_PUNISHMENT = "moderation.warnings.overflow_punishment";
    public static final String WARNINGS_OVERFLOW_DURATION = "moderation.warnings.overflow_duration";
    
    // Moderation messages
    public static final String MESSAGE_KICK = "moderation.messages.kick";
    /**
     * Read with the one-argument CoreConfig.getString, a missing message path yields an empty
     * string rather than null.
     */
    public static final String MESSAGE_BAN = "moderation.messages.ban";
    public static final String MESSAGE_TEMP_BAN = "moderation.messages.temp_ban";
    public static final String MESSAGE_MUTE = "moderation.messages.mute";
    public static final String MESSAGE_TEMP_MUTE = "moderation.messages.temp_mute";
    public static final String MESSAGE_WARN = "moderation.messages.warn";
    
    // Auction system
    public static final String AUCTION_ENABLED = "auction.enabled";
    public static final String AUCTION_EXPIRATION_HOURS = "auction.expiration.hours";
    public static final String AUCTION_EXPIRATION_CHECK_INTERVAL_MINUTES = "auction.expiration.check_interval_minutes";
    public static final String AUCTION_MAX_LISTINGS = "auction.limits.max_listings_per_player";
    public static final String AUCTION_LISTING_FEE_ENABLED = "auction.listing_fee.enabled";
    public static final String AUCTION_LISTING_FEE_PERCENT = "auction.listing_fee.percent";
    public static final String AUCTION_COOLDOWN_LIST_SECONDS = "auction.cooldowns.list_seconds";
    
    // PlayerShops system
    public static final String PLAYERSHOPS_ENABLED = "playershops.enabled";
    public static final String PLAYERSHOPS_MAX_SHOPS = "playershops.limits.max_shops_per_player";
    public static final String PLAYERSHOPS_MAX_NAME_LENGTH = "playershops.limits.max_name_length";
    public static final String PLAYERSHOPS_COOLDOWN_OPEN_SECONDS = "playershops.cooldowns.open_seconds";
    /**
     * These shop cooldown paths are ordinary config keys, separate from the cooldowns.* keys that
     * CooldownConfig reads from cooldown-config.yml.
     */
    public static final String PLAYERSHOPS_COOLDOWN_EDIT_SECONDS = "playershops.cooldowns.edit_seconds";
}
