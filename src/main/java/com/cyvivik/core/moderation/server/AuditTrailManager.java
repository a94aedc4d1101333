/*
 * Records moderation actions against players and server-wide actions, keeping recent entries in
 * memory and appending a formatted line for each to audit.log in the plugin data folder as well as
 * to the server log. logPlayerAction and logServerAction follow the same order: check the config
 * switch, build the entry, append it at the newest end of its list, write it out, trim the list to
 * its configured cap, then fire an AuditEvent or ServerAuditEvent. Player entries are kept in a
 * map keyed by target id, while server entries share one list. The history, clear and statistics
 * methods read those same collections.
 */
package com.cyvivik.core.moderation.server;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.events.AuditEvent;
import com.cyvivik.core.events.ServerAuditEvent;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Audit Trail Manager - Audit Trail System
 * 
 * Keeps in-memory audit trails of player actions and server events
 * and writes each entry to the server log and to audit.log.
 */
public class AuditTrailManager {
    
    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static AuditTrailManager instance;
    
    // Storage
    private final Map<UUID, List<AuditEntry>> playerAuditLogs;
    /**
     * Oldest first and shared by all server actions; trimming rewrites this list in place rather
     * than replacing it.
     */
    private final List<ServerAuditEntry> serverAuditLogs;
    private final Map<String, Object> auditSettings;
    
    // Audit log file
    private final File auditLogFile;
    
    public static AuditTrailManager getInstance() {
        if (instance == null) {
            instance = new AuditTrailManager();
        }
        return instance;
    }
    
    private AuditTrailManager() {
        this.playerAuditLogs = new ConcurrentHashMap<>();
        this.serverAuditLogs = new ArrayList<>();
        this.auditSettings = new ConcurrentHashMap<>();
        // The file is only resolved here; it is created on the first write, because
        // writeAuditLogEntry opens it with CREATE and APPEND.
        this.auditLogFile = new File(CoreConfig.getDataFolder(), "audit.log");
        
        LogUtil.info("AuditTrailManager initialized");
    }
    
    // Player Audit Trail
    
    /**
     * Log a player action
     */
    public void logPlayerAction(UUID targetId, UUID staffId, AuditAction action, String details, Object context) {
        // When moderation.audit.enabled is false the action is dropped entirely: nothing is
        // stored, written or fired. The switch is read on each call rather than cached here.
        if (!CoreConfig.getBoolean("moderation.audit.enabled", true)) {
            return;
        }
        
        AuditEntry entry = new AuditEntry(targetId, staffId, action, details, context);
        
        // The first action against a target creates that target's list; trimPlayerAuditLog may
        // later swap in a new list object, so this reference is not used after the trim.
        List<AuditEntry> playerLogs = playerAuditLogs.computeIfAbsent(targetId, k -> new ArrayList<>());
        playerLogs.add(entry); // Newest entries at the end
        
        // Write to log
        writeAuditLogEntry(entry);
        
        // Trim logs if too large
        trimPlayerAuditLog(targetId);
        
        // Fired after storing, writing and trimming, so a listener already sees the entry in
        // getPlayerAuditHistory.
        Bukkit.getPluginManager().callEvent(new AuditEvent(entry));
        
        LogUtil.debug("Audit logged: " + action + " on " + targetId + " by " + staffId);
    }
    
    /**
     * Log a server action
     */
    public void logServerAction(UUID staffId, ServerAuditAction action, String details, Object context) {
        if (!CoreConfig.getBoolean("moderation.audit.enabled", true)) {
            return;
        }
        
        // Server entries carry no target; the rest of this method mirrors logPlayerAction step for
        // step.
        ServerAuditEntry entry = new ServerAuditEntry(staffId, action, details, context);
        
        serverAuditLogs.add(entry); // Newest entries at the end
        
        // Write to log
        writeAuditLogEntry(entry);
        
        // Trim logs if too large
        trimServerAuditLog();
        
        Bukkit.getPluginManager().callEvent(new ServerAuditEvent(entry));
        
        LogUtil.debug("Server audit logged: " + action + " by " + staffId);
    }
    
    /**
     * Get player audit history
     */
    public List<AuditEntry> getPlayerAuditHistory(UUID playerId, int limit) {
        List<AuditEntry> logs = playerAuditLogs.get(playerId);
        if (logs == null) {
            // An unknown player yields a new empty list, never null.
            return new ArrayList<>();
        }
        
        // Return most recent entries up to limit
        List<AuditEntry> recent = new ArrayList<>();
        // Keeps the last limit entries in oldest-first order: with 5 stored and limit 3,
        // startIndex is 2 and entries 2, 3 and 4 are returned. A limit of zero or below puts
        // startIndex at or past the end, so the result is empty; a limit above the size returns
        // everything.
        int startIndex = Math.max(0, logs.size() - limit);
        
        for (int i = startIndex; i < logs.size(); i++) {
            recent.add(logs.get(i));
        }
        
        return recent;
    }
    
    /**
     * Get server audit history
     */
    public List<ServerAuditEntry> getServerAuditHistory(int limit) {
        List<ServerAuditEntry> recent = new ArrayList<>();
        // Same tail window as getPlayerAuditHistory, taken over the shared server list.
        int startIndex = Math.max(0, serverAuditLogs.size() - limit);
        
        for (int i = startIndex; i < serverAuditLogs.size(); i++) {
            recent.add(serverAuditLogs.get(i));
        }
        
        return recent;
    }
    
    /**
     * Clear player audit history
     */
    public boolean clearPlayerAuditHistory(UUID playerId) {
        // Returns true only when the player had a stored list; lines already in audit.log are left
        // untouched.
        List<AuditEntry> cleared = playerAuditLogs.remove(playerId);
        if (cleared != null) {
            LogUtil.info("Cleared audit history for player: " + playerId);
            return true;
        }
        return false;
    }
    
    /**
     * Clear server audit history
     */
    public boolean clearServerAuditHistory() {
        // The size is read before clearing so the log line and the return value report how many
        // entries were dropped; an already empty list still logs but returns false.
        int size = serverAuditLogs.size();
        serverAuditLogs.clear();
        LogUtil.info("Cleared server audit history (" + size + " entries)");
        return size > 0;
    }
    
    /**
     * Get audit statistics
     */
    public AuditStatistics getStatistics() {
        // Totals cover only entries still held in memory after trimming, not everything ever
        // written to audit.log.
        int totalPlayerEntries = playerAuditLogs.values().stream()
                .mapToInt(List::size)
                .sum();
        
        int totalServerEntries = serverAuditLogs.size();
        int activeAudits = getActiveAudits();
        
        // Count by action types
        Map<AuditAction, Integer> actionCounts = new HashMap<>();
        // Only player entries are counted by action; an action that never occurs has no key rather
        // than a zero.
        for (List<AuditEntry> entries : playerAuditLogs.values()) {
            for (AuditEntry entry : entries) {
                actionCounts.put(entry.getAction(), actionCounts.getOrDefault(entry.getAction(), 0) + 1);
            }
        }
        
        return new AuditStatistics(
            totalPlayerEntries, totalServerEntries, activeAudits, actionCounts);
    }
    
    // Private methods
    
    /**
     * Get active audit count
     */
    private int getActiveAudits() {
        int activeCount = 0;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in int arithmetic before it is widened
        // for the subtraction. A player entry counts as active when it is newer than this cutoff.
        long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000); // 24 hours
        
        for (List<AuditEntry> entries : playerAuditLogs.values()) {
            for (AuditEntry entry : entries) {
                if (entry.getTimestamp() > cutoffTime) {
                    activeCount++;
                }
            }
        }
        
        return activeCount;
    }
    
    /**
     * Trim player audit log to maximum entries
     */
    private void trimPlayerAuditLog(UUID playerId) {
        List<AuditEntry> logs = playerAuditLogs.get(playerId);
        if (logs == null) {
            return;
        }
        
        // With the default cap of 1000, a list of 1001 gives removed = 1 and the copy keeps
        // indices 1 to 1000, dropping the oldest entry. The copy replaces the old list in the map
        // so nothing stays tied to a subList view of it.
        int maxEntries = CoreConfig.getInt("moderation.audit.max_entries_per_player", 1000);
        if (logs.size() > maxEntries) {
            int removed = logs.size() - maxEntries;
            List<AuditEntry> trimmed = new ArrayList<>(logs.subList(removed, logs.size()));
            playerAuditLogs.put(playerId, trimmed);
            LogUtil.debug("Trimmed audit log for player " + playerId + " (removed " + 
                removed + " entries)");
        }
    }
    
    /**
     * Trim server audit log to maximum entries
     */
    private void trimServerAuditLog() {
        // Unlike the player trim, the server list is refilled in place because serverAuditLogs is
        // a final field. The kept tail is copied first, since clear would empty a subList view of
        // the same list.
        int maxEntries = CoreConfig.getInt("moderation.audit.max_server_entries", 10000);
        if (serverAuditLogs.size() > maxEntries) {
            int removed = serverAuditLogs.size() - maxEntries;
            List<ServerAuditEntry> trimmed = new ArrayList<>(serverAuditLogs.subList(removed, serverAuditLogs.size()));
            serverAuditLogs.clear();
            serverAuditLogs.addAll(trimmed);
            LogUtil.debug("Trimmed server audit log (removed " + removed + " entries)");
        }
    }
    
    /**
     * Write audit log entry to the server log
     */
    private void writeAuditLogEntry(Object entry) {
        // Any exception, including a failed file write, is logged and swallowed, so the caller
        // still goes on to trim and fire its event.
        try {
            // Format entry
            String logLine = formatLogEntry(entry);
            
            // The line goes to the server log before the file append, so it is logged even if the
            // append then fails.
            LogUtil.info("[AUDIT] " + logLine);
            // CREATE makes audit.log if it is absent, and APPEND adds one line per entry without
            // truncating earlier ones.
            Files.writeString(auditLogFile.toPath(), logLine + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            
        } catch (Exception e) {
            LogUtil.error("Error writing audit log entry: " + e.getMessage());
        }
    }
    
    /**
     * Format audit log entry as a log line
     */
    private String formatLogEntry(Object entry) {
        // Uses the time of formatting, not the entry's stored timestamp, so the two can differ
        // slightly.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        
        if (entry instanceof AuditEntry) {
            AuditEntry auditEntry = (AuditEntry) entry;
            // One reserved staff id is printed as System; any other id is resolved through
            // Bukkit's offline player lookup, which can give a null name for a player the server
            // has never seen.
            String staffName = auditEntry.getStaffId().equals(new UUID(0, 0)) ? "System" : 
                Bukkit.getOfflinePlayer(auditEntry.getStaffId()).getName();
            String targetName = Bukkit.getOfflinePlayer(auditEntry.getTargetId()).getName();
            
            // Player lines read [time] [staff] target -> ACTION: details (context), with the
            // context rendered through its toString, or as null.
            return String.format("[%s] [%s] %s -> %s: %s (%s)",
                timestamp, staffName, targetName, auditEntry.getAction(), auditEntry.getDetails(),
                auditEntry.getContext());
                
        } else if (entry instanceof ServerAuditEntry) {
            ServerAuditEntry serverEntry = (ServerAuditEntry) entry;
            String staffName = serverEntry.getStaffId().equals(new UUID(0, 0)) ? "System" : 
                Bukkit.getOfflinePlayer(serverEntry.getStaffId()).getName();
            
            // Server lines have no target: [time] [staff] ACTION: details (context).
            return String.format("[%s] [%s] %s: %s (%s)",
                timestamp, staffName, serverEntry.getAction(), serverEntry.getDetails(),
                serverEntry.getContext());
        }
        
        // Any other object falls back to its own toString after the timestamp.
        return timestamp + " " + entry.toString();
    }
    
    /**
     * Audit statistics
     */
    public static class AuditStatistics {
        /**
         * Values computed once by getStatistics; they do not follow any later logging.
         */
        private final int totalPlayerEntries;
        private final int totalServerEntries;
        private final int activeAudits;
        private final Map<AuditAction, Integer> actionCounts;
        
        public AuditStatistics(int totalPlayerEntries, int totalServerEntries, int activeAudits, 
                              Map<AuditAction, Integer> actionCounts) {
            this.totalPlayerEntries = totalPlayerEntries;
            this.totalServerEntries = totalServerEntries;
            this.activeAudits = activeAudits;
            this.actionCounts = actionCounts;
        }
        
        public int getTotalPlayerEntries() {
            return totalPlayerEntries;
        }
        
        public int getTotalServerEntries() {
            return totalServerEntries;
        }
        
        public int getActiveAudits() {
            return activeAudits;
        }
        
        public Map<AuditAction, Integer> getActionCounts() {
            return actionCounts;
        }
    }
}
