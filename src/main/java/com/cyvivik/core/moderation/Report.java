/*
 * Holds one player report and its lifecycle, which runs from pending through investigation to
 * resolution or dismissal; the mutators keep resolvedTimestamp in step with status. toMap writes
 * each field under several keys. fromMap looks each field up through an ordered list of key
 * aliases, converts the values and hands them to fromData. fromData rejects missing ids, a
 * nonpositive creation time, a null status or a resolution time earlier than creation by returning
 * null rather than throwing. New reports come from the public constructor, and stored ones from
 * fromMap or fromData.
 */
package com.cyvivik.core.moderation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Player report model that converts to and from key/value maps, reading both camelCase and snake_case keys.
 */
public class Report {

    private UUID reportId;
    private UUID reporterId;
    private UUID reportedId;
    private String reportedName;
    private String reason;
    private String evidence;
    /**
     * Creation time in epoch milliseconds, taken from the system clock for new reports.
     */
    private long timestamp;
    private ReportStatus status;
    private UUID assignedStaffId;
    private String resolution;
    /**
     * Epoch milliseconds; 0 means unresolved, which getResolutionTime reports as "Not resolved"
     * and setStatus restores for non-terminal statuses.
     */
    private long resolvedTimestamp;

    /**
     * Generates a random id, stamps the current time and starts as PENDING; reportedName starts
     * null until setReportedName is called.
     */
    public Report(UUID reporterId, UUID reportedId, String reason, String evidence) {
        this(
                UUID.randomUUID(),
                reporterId,
                reportedId,
                null,
                reason != null ? reason : "No reason specified",
                evidence,
                System.currentTimeMillis(),
                ReportStatus.PENDING,
                null,
                null,
                0L
        );
    }

    /**
     * Performs no validation of ids or times and only defaults reason and status, so every path
     * from stored data must go through fromData first.
     */
    private Report(UUID reportId, UUID reporterId, UUID reportedId, String reportedName, String reason, String evidence, long timestamp, ReportStatus status, UUID assignedStaffId, String resolution, long resolvedTimestamp) {
        this.reportId = reportId;
        this.reporterId = reporterId;
        this.reportedId = reportedId;
        this.reportedName = reportedName;
        this.reason = reason != null ? reason : "No reason specified";
        this.evidence = evidence;
        this.timestamp = timestamp;
        this.status = status != null ? status : ReportStatus.PENDING;
        this.assignedStaffId = assignedStaffId;
        this.resolution = resolution;
        this.resolvedTimestamp = resolvedTimestamp;
    }

    /**
     * Same as the full overload with reportedName left null.
     */
    public static Report fromData(UUID reportId, UUID reporterId, UUID reportedId, String reason, String evidence, long timestamp, ReportStatus status, UUID assignedStaffId, String resolution, long resolvedTimestamp) {
        return fromData(reportId, reporterId, reportedId, null, reason, evidence, timestamp, status, assignedStaffId, resolution, resolvedTimestamp);
    }

    public static Report fromData(UUID reportId, UUID reporterId, UUID reportedId, String reportedName, String reason, String evidence, long timestamp, ReportStatus status, UUID assignedStaffId, String resolution, long resolvedTimestamp) {
        // Callers must null-check the result, because invalid input is signalled by null instead
        // of an exception.
        if (reportId == null || reporterId == null || reportedId == null || timestamp <= 0 || status == null) {
            return null;
        }

        // Negative resolution times are clamped to 0 (unresolved), while positive ones may not
        // precede creation: created at 5000 and resolved at 4000 returns null, but -7 becomes 0
        // and is accepted.
        long safeResolvedTimestamp = Math.max(0L, resolvedTimestamp);
        if (safeResolvedTimestamp > 0L && safeResolvedTimestamp < timestamp) {
            return null;
        }

        return new Report(reportId, reporterId, reportedId, reportedName, reason, evidence, timestamp, status, assignedStaffId, resolution, safeResolvedTimestamp);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        String reportIdText = reportId != null ? reportId.toString() : null;
        String reporterIdText = reporterId != null ? reporterId.toString() : null;
        String reportedIdText = reportedId != null ? reportedId.toString() : null;
        String assignedStaffText = assignedStaffId != null ? assignedStaffId.toString() : null;
        // A null status is written as PENDING, matching the constructor default.
        String statusText = status != null ? status.name() : ReportStatus.PENDING.name();

        map.put("reportId", reportIdText);
        // Timestamps go in as Long values; fromMap's safeLong accepts either a Number or a numeric
        // string.
        map.put("createdAt", timestamp);
        map.put("reporterUuid", reporterIdText);
        map.put("targetUuid", reportedIdText);
        map.put("targetName", reportedName);
        map.put("details", evidence);
        map.put("status", statusText);
        map.put("assignedStaff", assignedStaffText);
        map.put("resolvedAt", resolvedTimestamp);
        map.put("resolution", resolution);

        // Snake_case duplicates of the same fields.
        map.put("report_id", reportIdText);
        map.put("reporter_id", reporterIdText);
        map.put("reported_id", reportedIdText);
        map.put("reported_name", reportedName);
        // reportedName is written under both snake_case names; fromMap checks targetName and then
        // target_name before the reported* keys.
        map.put("target_name", reportedName);
        // reason appears only under this key, while evidence is stored under both "details" and
        // "evidence".
        map.put("reason", reason);
        map.put("evidence", evidence);
        map.put("timestamp", timestamp);
        map.put("assigned_staff_id", assignedStaffText);
        map.put("resolved_timestamp", resolvedTimestamp);

        return map;
    }

    public static Report fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        try {
            // Keys are listed in priority order, and the first key whose value is non-null and not
            // a Map wins, so a camelCase value overrides its snake_case twin.
            UUID reportId = safeUuid(firstString(map, "reportId", "report_id"));
            UUID reporterId = safeUuid(firstString(map, "reporterUuid", "reporterId", "reporter_id"));
            UUID reportedId = safeUuid(firstString(map, "targetUuid", "target_uuid", "reportedId", "reported_id"));
            if (reportId == null || reporterId == null || reportedId == null) {
                return null;
            }

            // firstObject stops at the first key that is present even when its value is null, so
            // createdAt mapped to null yields -1 and the map is rejected whatever "timestamp"
            // holds.
            long createdAt = safeLong(firstObject(map, "createdAt", "timestamp", "created_at"), -1L);
            if (createdAt <= 0) {
                return null;
            }

            String reportedName = firstString(map, "targetName", "target_name", "reportedName", "reported_name");
            String reason = firstString(map, "reason");
            String details = firstString(map, "details", "evidence");

            String statusRaw = firstString(map, "status");
            // A missing or unknown status rejects the whole map instead of defaulting to PENDING.
            ReportStatus status = parseStatus(statusRaw);
            if (status == null) {
                return null;
            }

            // An unparsable staff id becomes null and does not reject the report.
            UUID assignedStaffId = safeUuid(firstString(map, "assignedStaff", "assigned_staff_id", "assignedStaffId"));
            String resolution = firstString(map, "resolution");
            // A missing resolution time defaults to 0; a negative one rejects the map here,
            // although fromData alone would clamp it.
            long resolvedAt = safeLong(firstObject(map, "resolvedAt", "resolved_timestamp", "resolvedTimestamp"), 0L);
            if (resolvedAt < 0L) {
                return null;
            }

            return fromData(
                    reportId,
                    reporterId,
                    reportedId,
                    reportedName,
                    reason,
                    details,
                    createdAt,
                    status,
                    assignedStaffId,
                    resolution,
                    resolvedAt
            );
        } catch (Exception e) {
            // Any runtime failure during conversion is also reported as null.
            return null;
        }
    }

    public UUID getReportId() { return reportId; }
    public UUID getReporterId() { return reporterId; }
    public UUID getReportedId() { return reportedId; }
    public String getReportedName() { return reportedName; }
    public void setReportedName(String reportedName) { this.reportedName = reportedName; }
    public String getReason() { return reason; }
    public String getEvidence() { return evidence; }
    public long getTimestamp() { return timestamp; }
    public ReportStatus getStatus() { return status; }
    public UUID getAssignedStaffId() { return assignedStaffId; }
    public String getResolution() { return resolution; }
    public long getResolvedTimestamp() { return resolvedTimestamp; }

    /**
     * Null is treated as PENDING. The terminal statuses keep an existing resolution time or stamp
     * the current time; any other status clears it, so reopening a resolved report as
     * INVESTIGATING sets it back to 0.
     */
    public void setStatus(ReportStatus status) {
        this.status = status != null ? status : ReportStatus.PENDING;
        if (this.status == ReportStatus.RESOLVED || this.status == ReportStatus.DISMISSED) {
            if (this.resolvedTimestamp <= 0L) {
                this.resolvedTimestamp = System.currentTimeMillis();
            }
        } else {
            this.resolvedTimestamp = 0L;
        }
    }

    public void setAssignedStaffId(UUID staffId) {
        this.assignedStaffId = staffId;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * Integer division truncates, and the largest nonzero unit is reported: a difference of 90,000
     * ms is 90 seconds, which is 1 minute, so the result is "1 minute ago". A future timestamp
     * makes the difference negative and yields "Just now".
     */
    public String getTimeAgo() {
        long diff = System.currentTimeMillis() - timestamp;
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + " day" + (days != 1 ? "s" : "") + " ago";
        }
        if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "") + " ago";
        }
        if (minutes > 0) {
            return minutes + " minute" + (minutes != 1 ? "s" : "") + " ago";
        }
        if (seconds > 0) {
            return seconds + " second" + (seconds != 1 ? "s" : "") + " ago";
        }
        return "Just now";
    }

    /**
     * Measures the time from creation to resolution in whole minutes: 9,000,000 ms is 150 minutes,
     * giving "2 hours", and anything under a minute gives "0 minutes".
     */
    public String getResolutionTime() {
        if (resolvedTimestamp == 0L) {
            return "Not resolved";
        }

        long diff = resolvedTimestamp - timestamp;
        long minutes = diff / 60000;
        long hours = minutes / 60;

        if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "");
        }
        return minutes + " minute" + (minutes != 1 ? "s" : "");
    }

    public boolean isActive() {
        return status == ReportStatus.PENDING || status == ReportStatus.INVESTIGATING;
    }

    /**
     * Clears the resolution time but leaves any earlier resolution text in place.
     */
    public void assignToStaff(UUID staffId) {
        this.assignedStaffId = staffId;
        this.status = ReportStatus.INVESTIGATING;
        this.resolvedTimestamp = 0L;
    }

    /**
     * Unlike setStatus, this always overwrites the resolution time with the current time.
     */
    public void resolve(UUID staffId, String resolution) {
        this.assignedStaffId = staffId;
        this.resolution = resolution;
        this.status = ReportStatus.RESOLVED;
        this.resolvedTimestamp = System.currentTimeMillis();
    }

    /**
     * The dismissal reason is stored in resolution, and the original report reason stays
     * unchanged.
     */
    public void dismiss(UUID staffId, String reason) {
        this.assignedStaffId = staffId;
        this.resolution = reason;
        this.status = ReportStatus.DISMISSED;
        this.resolvedTimestamp = System.currentTimeMillis();
    }

    /**
     * Matching ignores case and surrounding spaces, and the aliases OPEN and ASSIGNED map to
     * PENDING and INVESTIGATING.
     */
    private static ReportStatus parseStatus(String statusRaw) {
        if (statusRaw == null || statusRaw.trim().isEmpty()) {
            return null;
        }

        try {
            String normalizedStatus = statusRaw.trim().toUpperCase();
            if ("OPEN".equals(normalizedStatus)) {
                normalizedStatus = ReportStatus.PENDING.name();
            } else if ("ASSIGNED".equals(normalizedStatus)) {
                normalizedStatus = ReportStatus.INVESTIGATING.name();
            }
            return ReportStatus.valueOf(normalizedStatus);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Used for numeric fields, where the raw object is needed so safeLong can accept either a
     * Number or a String.
     */
    private static Object firstObject(Map<String, Object> map, String... keys) {
        for (String key : keys) {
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
            // Non-string scalars such as numbers are turned into strings, while Map values are
            // skipped so that the next alias is tried.
            if (value != null && !(value instanceof Map)) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /**
     * Surrounding whitespace is trimmed, and blank or malformed text gives null rather than an
     * exception.
     */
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
     * Floating-point numbers are truncated by longValue, while non-numeric strings and any other
     * type fall back to def.
     */
    private static long safeLong(Object value, long def) {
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
}
