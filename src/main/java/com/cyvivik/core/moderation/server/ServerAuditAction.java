package com.cyvivik.core.moderation.server;

/**
 * Server Audit Action Types
 * 
 * Enumeration of server audit actions for logging.
 */
public enum ServerAuditAction {
    /**
     * Server-wide actions have no target player; AuditTrailManager stores them in one shared list.
     */
    SERVER_START,
    SERVER_STOP,
    SERVER_RELOAD,
    PLUGIN_LOAD,
    PLUGIN_UNLOAD,
    CONFIG_CHANGE,
    MAINTENANCE_ENABLE,
    MAINTENANCE_DISABLE,
    BACKUP_CREATE,
    BACKUP_RESTORE,
    WORLD_LOAD,
    WORLD_UNLOAD,
    CONSOLE_COMMAND,
    SCHEDULED_TASK
}
