/*
 * Holds one moderation punishment record and converts it to and from plain maps for storage. New
 * punishments get a random id and the current time, while fromData and fromMap rebuild stored
 * records and return null instead of throwing when the data is inconsistent. fromMap reads values
 * through firstString, firstObject and the safe* parsers, then hands them to fromData, which
 * validates them and fills in a missing duration before the private constructor derives
 * expiryTime. setActive is the only setter, and expiry is judged against the wall clock on every
 * call rather than stored as a flag.
 */
package com.cyvivik.core.moderation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Punishment {
    
    private UUID punishmentId;
    private UUID playerId;
    private UUID staffId;
    private PunishmentType type;
    private String reason;
    private Long duration; // Duration in milliseconds, null for permanent
    private Long issuedTime;
    private Long expiryTime; // null for permanent punishments
    /**
     * Stored flag only; isActive also requires the punishment not to be expired, so a true flag on
     * an expired record still reads as inactive.
     */
    private boolean active;
    /**
     * Free text carried through toMap and fromMap; nothing in this class interprets it.
     */
    private String context;
    
    /**
     * Creates a new punishment.
     *
     * @param playerId the punished player's UUID
     * @param staffId the staff member who issued the punishment
     * @param type the type of punishment
     * @param reason the reason for the punishment
     * @param duration the duration in milliseconds (null for permanent)
     * @param context additional context for the punishment
     */
    public Punishment(UUID playerId, UUID staffId, PunishmentType type, String reason, Long duration, String context) {
        // expiryTime is passed as null so the private constructor derives it from duration; for
        // example, a duration of 3600000 issued at 1000 gives an expiry of 3601000, and a null
        // duration leaves the expiry null.
        this(UUID.randomUUID(), playerId, staffId, type, reason, duration, System.currentTimeMillis(), null, true, context);
    }
    
    /**
     * Creates a punishment from stored data.
     */
    private Punishment(UUID punishmentId, UUID playerId, UUID staffId, PunishmentType type, 
                      String reason, Long duration, Long issuedTime, Long expiryTime, boolean active, String context) {
        this.punishmentId = punishmentId;
        this.playerId = playerId;
        this.staffId = staffId;
        this.type = type;
        this.reason = (reason != null) ? reason : "No reason specified";
        this.duration = duration;
        this.context = context;
        // A null issue time falls back to now, so getTimeAgo and the expiry arithmetic never see a
        // null issuedTime.
        this.issuedTime = (issuedTime != null) ? issuedTime : System.currentTimeMillis();
        // A stored expiryTime wins over duration, so a record whose two values disagree keeps its
        // expiry; only when the expiry is missing is it rebuilt as issuedTime plus duration, which
        // keeps expiryTime non-null whenever duration is non-null.
        if (expiryTime != null) {
            this.expiryTime = expiryTime;
        } else if (duration != null) {
            this.expiryTime = this.issuedTime + duration;
        } else {
            this.expiryTime = null;
        }
        this.active = active;
    }
    
    /**
     * Returns null for records that cannot be used: a missing id, player or type, a non-positive
     * issue time, a negative duration, or an expiry before the issue time. staffId, reason and
     * context may be null.
     */
    public static Punishment fromData(UUID punishmentId, UUID playerId, UUID staffId, PunishmentType type,
                                     String reason, Long duration, Long issuedTime, Long expiryTime,
                                     boolean active, String context) {
        if (punishmentId == null || playerId == null || type == null || issuedTime == null || issuedTime <= 0L) {
            return null;
        }

        if (duration != null && duration < 0L) {
            return null;
        }

        if (expiryTime != null && (expiryTime < 0L || expiryTime < issuedTime)) {
            return null;
        }

        // When only the expiry is stored, the duration is rebuilt as the difference, so the record
        // is not treated as permanent; issued 1000 with expiry 61000 gives 60000.
        Long resolvedDuration = duration;
        if (resolvedDuration == null && expiryTime != null) {
            long computed = expiryTime - issuedTime;
            if (computed >= 0) {
                resolvedDuration = computed;
            }
        }

        return new Punishment(punishmentId, playerId, staffId, type, reason, resolvedDuration, issuedTime, expiryTime, active, context);
    }
    
    /**
     * Ids and times are written under both a camelCase and a snake_case key so that either naming
     * can be read back; reason, active, duration and context get one key each. Null ids or a null
     * type become null entries rather than being left out.
     */
    public java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> map = new java.util.HashMap<>();

        String punishmentIdText = (punishmentId != null) ? punishmentId.toString() : null;
        String playerIdText = (playerId != null) ? playerId.toString() : null;
        String staffIdText = (staffId != null) ? staffId.toString() : null;
        String typeText = (type != null) ? type.name() : null;

        // camelCase keys
        map.put("punishmentId", punishmentIdText);
        map.put("targetUuid", playerIdText);
        map.put("staffUuid", staffIdText);
        map.put("type", typeText);
        map.put("reason", reason);
        map.put("createdAt", issuedTime);
        map.put("expiresAt", expiryTime);
        map.put("active", active);

        // snake_case keys
        map.put("punishment_id", punishmentIdText);
        map.put("player_id", playerIdText);
        map.put("staff_id", staffIdText);
        map.put("duration", duration);
        map.put("issued_time", issuedTime);
        map.put("expiry_time", expiryTime);

        map.put("context", context);
        return map;
    }
    
    /**
     * Each field is looked up under alternative key names, camelCase first. The map is rejected
     * when issuedTime is missing or not positive, duration is negative, the expiry is before the
     * issue time, or active is not a recognisable boolean; any exception also yields null, and
     * fromData applies its own checks last.
     */
    public static Punishment fromMap(Map<String, Object> map) {
        if (map == null) return null;
        try {
            UUID punishmentId = safeUuid(firstString(map, "punishmentId", "punishment_id"));
            UUID playerId = safeUuid(firstString(map, "targetUuid", "playerId", "player_id"));
            UUID staffId = safeUuid(firstString(map, "staffUuid", "staffId", "staff_id"));
            String typeRaw = firstString(map, "type");
            // An unrecognised or missing type becomes null here, and fromData then rejects the
            // record.
            PunishmentType type = parseType(typeRaw);
            Long issuedTime = safeLong(firstObject(map, "createdAt", "issuedTime", "issued_time"), null);
            if (issuedTime == null || issuedTime <= 0L) {
                return null;
            }
            Long expiryTime = safeLong(firstObject(map, "expiresAt", "expiryTime", "expiry_time"), null);
            Long duration = safeLong(firstObject(map, "duration"), null);
            if (duration != null && duration < 0L) {
                return null;
            }
            if (expiryTime != null && expiryTime < issuedTime) {
                return null;
            }
            // active has no default: a missing value, or one such as "yes" or 2, rejects the whole
            // record.
            Boolean active = safeBooleanObject(firstObject(map, "active"));
            if (active == null) {
                return null;
            }
            String reason = firstString(map, "reason");
            String context = firstString(map, "context");

            return fromData(punishmentId, playerId, staffId, type, reason, duration, issuedTime, expiryTime, active, context);
        } catch (Exception e) {
            return null;
        }
    }
    
    // Getters
    public UUID getPunishmentId() {
        return punishmentId;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public UUID getStaffId() {
        return staffId;
    }
    
    public PunishmentType getType() {
        return type;
    }
    
    public String getReason() {
        return reason;
    }
    
    public Long getDuration() {
        return duration;
    }
    
    public Long getIssuedTime() {
        return issuedTime;
    }
    
    public Long getExpiryTime() {
        return expiryTime;
    }

    public String getContext() {
        return context;
    }
    
    public boolean isActive() {
        return active && !isExpired();
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Checks if this punishment has expired.
     */
    public boolean isExpired() {
        // An expiry equal to the current millisecond already counts as expired.
        return expiryTime != null && System.currentTimeMillis() >= expiryTime;
    }
    
    /**
     * Checks if this punishment is permanent.
     */
    public boolean isPermanent() {
        // Permanence depends on duration alone; records rebuilt with only an expiry get a derived
        // duration and so are not permanent.
        return duration == null;
    }
    
    /**
     * Gets the remaining time in milliseconds.
     * Returns null for permanent punishments, 0 for expired punishments.
     */
    public Long getRemainingTime() {
        if (isPermanent()) {
            return null;
        }
        if (isExpired()) {
            return 0L;
        }
        // expiryTime is non-null here because the constructor derives it whenever duration is set,
        // and the result is positive because the expired case has already returned.
        return expiryTime - System.currentTimeMillis();
    }
    
    /**
     * Gets a formatted string representing the remaining time.
     */
    public String getRemainingTimeString() {
        if (isPermanent()) {
            return "Permanent";
        }
        if (isExpired()) {
            return "Expired";
        }
        
        // Only the largest whole unit is shown, truncated; 90061000 ms gives 90061 s, 1501 min, 25
        // h and 1 day, so the text is "1 day".
        long remaining = getRemainingTime();
        long seconds = remaining / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " day" + (days != 1 ? "s" : "");
        } else if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "");
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        } else if (seconds > 0) {
            return seconds + " second" + (seconds != 1 ? "s" : "");
        } else {
            return "Less than a second";
        }
    }
    
    /**
     * Gets a formatted string representing when this punishment was issued.
     */
    public String getTimeAgo() {
        // A future issuedTime gives a negative diff, which makes every unit non-positive and falls
        // through to "Just now".
        long diff = System.currentTimeMillis() - issuedTime;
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

    /**
     * Accepts the enum name case-insensitively, with hyphens or spaces in place of underscores,
     * plus the forms TEMPBAN and TEMPMUTE; "temp-ban", "Temp Ban" and "tempban" all give TEMP_BAN,
     * and anything else gives null.
     */
    private static PunishmentType parseType(String typeRaw) {
        if (typeRaw == null || typeRaw.trim().isEmpty()) {
            return null;
        }
        try {
            String normalizedType = typeRaw.trim()
                .toUpperCase()
                .replace('-', '_')
                .replace(' ', '_');
            if ("TEMPBAN".equals(normalizedType)) {
                normalizedType = PunishmentType.TEMP_BAN.name();
            } else if ("TEMPMUTE".equals(normalizedType)) {
                normalizedType = PunishmentType.TEMP_MUTE.name();
            }
            return PunishmentType.valueOf(normalizedType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the value of the first key that is present even when that value is null, so a
     * present null under "createdAt" hides a later "issued_time".
     */
    private static Object firstObject(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    /**
     * Unlike firstObject, null values and nested maps are skipped and the search continues; other
     * non-string values are turned into text, so the number 5 becomes "5".
     */
    private static String firstString(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String) {
                return (String) value;
            }
            if (value != null && !(value instanceof Map<?, ?>)) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private static UUID safeUuid(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Numbers are truncated to long, so 2.9 becomes 2; strings are parsed after trimming, and
     * anything unparseable returns def.
     */
    private static Long safeLong(Object value, Long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * Accepts a Boolean, the numbers 1 and 0, or "true"/"false" in any case with surrounding
     * spaces; every other value returns null.
     */
    private static Boolean safeBooleanObject(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            long n = ((Number) value).longValue();
            if (n == 1L) {
                return Boolean.TRUE;
            }
            if (n == 0L) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
            return null;
        }
        return null;
    }
}
