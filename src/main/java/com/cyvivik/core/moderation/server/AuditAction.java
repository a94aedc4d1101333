package com.cyvivik.core.moderation.server;

/**
 * Audit Action Types
 * 
 * Enumeration of audit actions for moderation logging.
 */
public enum AuditAction {
    /**
     * Each constant is stored on an AuditEntry and counted per value in AuditTrailManager's
     * statistics.
     */
    PLAYER_JOIN,
    PLAYER_QUIT,
    PLAYER_KICK,
    PLAYER_BAN,
    PLAYER_WARN,
    PLAYER_MUTE,
    PLAYER_FREEZE,
    PLAYER_JAIL,
    COMMAND_EXECUTE,
    CHAT_MESSAGE,
    ITEM_DROP,
    BLOCK_BREAK,
    BLOCK_PLACE,
    INVENTORY_OPEN,
    TELEPORT,
    GAMEMODE_CHANGE
}
