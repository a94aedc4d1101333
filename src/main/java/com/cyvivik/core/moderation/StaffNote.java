package com.cyvivik.core.moderation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a note added by staff to a player's profile
 */
public class StaffNote {

    private UUID noteId;
    private UUID playerId;
    private UUID staffId;
    private String note;
    private long timestamp;

    /**
     * Create a new staff note
     *
     * @param playerId The player the note is about
     * @param staffId The staff member who added the note
     * @param note The note content
     */
    public StaffNote(UUID playerId, UUID staffId, String note) {
        // A null note becomes an empty string, and each new note gets a random id and the current
        // time.
        this(UUID.randomUUID(), playerId, staffId, note != null ? note : "", System.currentTimeMillis());
    }

    /**
     * Private constructor taking all fields
     */
    private StaffNote(UUID noteId, UUID playerId, UUID staffId, String note, long timestamp) {
        this.noteId = noteId;
        this.playerId = playerId;
        this.staffId = staffId;
        this.note = note != null ? note : "";
        this.timestamp = timestamp;
    }

    /**
     * Create a StaffNote from existing data, or null if the data is invalid
     */
    public static StaffNote fromData(UUID noteId, UUID playerId, UUID staffId, String note, long timestamp) {
        // staffId may be null, but a missing note or player id, or a timestamp of zero or less,
        // makes the data invalid.
        if (noteId == null || playerId == null || timestamp <= 0) {
            return null;
        }
        return new StaffNote(noteId, playerId, staffId, note, timestamp);
    }

    /**
     * Convert note to a normalized map structure
     */
    public Map<String, Object> toMap() {
        // Each value is written under both key sets so readers of either naming can load it.
        Map<String, Object> map = new HashMap<>();
        String noteIdString = noteId != null ? noteId.toString() : null;
        String playerIdString = playerId != null ? playerId.toString() : null;
        String staffIdString = staffId != null ? staffId.toString() : null;
        
        // Standard keys
        map.put("noteId", noteIdString);
        map.put("targetUuid", playerIdString);
        map.put("staffUuid", staffIdString);
        map.put("message", note);
        map.put("createdAt", timestamp);
        
        // Alternate key names
        map.put("note_id", noteIdString);
        map.put("player_id", playerIdString);
        map.put("staff_id", staffIdString);
        map.put("note", note);
        map.put("timestamp", timestamp);
        return map;
    }

    /**
     * Create a StaffNote from a normalized map structure
     */
    public static StaffNote fromMap(Map<String, Object> map) {
        if (map == null) return null;

        try {
            UUID noteId = safeUuid(firstString(map, "noteId", "note_id"));
            // Camel-case "playerId" and "staffId" are also read, although toMap never writes them.
            UUID playerId = safeUuid(firstString(map, "targetUuid", "playerId", "player_id"));
            UUID staffId = safeUuid(firstString(map, "staffUuid", "staffId", "staff_id"));
            String note = firstString(map, "message", "note");
            Long timestamp = safeLong(firstObject(map, "createdAt", "timestamp"), null);

            // A missing note is rejected here even though fromData would accept it as empty; any
            // other failure also yields null.
            if (noteId == null || playerId == null || note == null || timestamp == null || timestamp <= 0) {
                return null;
            }

            return StaffNote.fromData(noteId, playerId, staffId, note, timestamp);
        } catch (Exception ignored) {
            return null;
        }
    }
    
    /**
     * Get the note ID
     * @return Note ID
     */
    public UUID getNoteId() {
        return noteId;
    }
    
    /**
     * Get the player ID
     * @return Player UUID
     */
    public UUID getPlayerId() {
        return playerId;
    }
    
    /**
     * Get the staff member who added the note
     * @return Staff UUID
     */
    public UUID getStaffId() {
        return staffId;
    }
    
    /**
     * Get the note content
     * @return Note content
     */
    public String getNote() {
        return note;
    }
    
    /**
     * Get the timestamp
     * @return Timestamp in milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get human-readable time since the note was added
     * @return Time ago string
     */
    public String getTimeAgo() {
        // Each unit is floored, so 90,000 ms gives "1 minute ago". A future timestamp gives a
        // negative diff, which falls through to "Just now".
        long diff = System.currentTimeMillis() - timestamp;
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " day" + (days != 1 ? "s" : "") + " ago";
        } else if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "") + " ago";
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes != 1 ? "s" : "") + " ago";
        } else if (seconds > 0) {
            return seconds + " second" + (seconds != 1 ? "s" : "") + " ago";
        } else {
            return "Just now";
        }
    }

    private static Object firstObject(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            // This uses containsKey, so a key present with a null value stops the search and
            // returns null without trying the later keys.
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    private static String firstString(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String) {
                return (String) value;
            }
            // Null and nested Map values are skipped, and other values such as numbers are
            // converted with String.valueOf.
            if (value != null && !(value instanceof Map)) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private static UUID safeUuid(String value) {
        // Surrounding whitespace is trimmed; malformed text yields null instead of throwing.
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Long safeLong(Object value, Long def) {
        // Fractional numbers are truncated, so 1.9 becomes 1; numeric strings are trimmed before
        // parsing.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }
}
