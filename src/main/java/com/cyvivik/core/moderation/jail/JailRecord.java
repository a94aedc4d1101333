package com.cyvivik.core.moderation.jail;

import com.cyvivik.core.moderation.Punishment;
import com.cyvivik.core.moderation.PunishmentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One jail sentence. The sentence itself (issue time, duration, expiry, active flag) is held as a
 * JAIL {@link Punishment}, so the time rules and the stored map format are the same as for every
 * other punishment; this class adds the jail name, the release details and a small map of player
 * state such as the location to return to on release.
 */
public class JailRecord {

    private final Punishment sentence;
    private final String jailName;
    private final Map<String, Object> playerState = new HashMap<>();
    private UUID releasedBy;
    private String releaseReason;

    /**
     * Creates a new, active jail sentence starting now.
     *
     * @param playerId the jailed player's UUID
     * @param jailKey the jail the player is held in
     * @param staffId the staff member who jailed the player
     * @param reason the reason for the sentence
     * @param durationMs the duration in milliseconds, or null for a permanent sentence
     */
    public JailRecord(UUID playerId, String jailKey, UUID staffId, String reason, Long durationMs) {
        this(new Punishment(playerId, staffId, PunishmentType.JAIL, reason, durationMs, null), jailKey);
    }

    private JailRecord(Punishment sentence, String jailName) {
        this.sentence = sentence;
        // A record without a jail name is held in the default jail, the same key that a null name
        // resolves to in JailManager.
        this.jailName = (jailName == null || jailName.isBlank()) ? "default" : jailName;
    }

    /**
     * Writes the punishment's own map (both key spellings) plus the jail fields. The record id is
     * the punishment id, so it is stored under "punishmentId" and "punishment_id".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = sentence.toMap();
        map.put("jail_name", jailName);
        map.put("released_by", releasedBy != null ? releasedBy.toString() : null);
        map.put("release_reason", releaseReason);
        map.put("player_state", new HashMap<>(playerState));
        return map;
    }

    /**
     * Reads a record written by toMap. The storages pass the section key as "recordId" and
     * "record_id"; it wins over the id stored inside the entry. Returns null on bad data, as
     * Punishment.fromMap does.
     */
    public static JailRecord fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(map);
        Object recordId = data.containsKey("recordId") ? data.get("recordId") : data.get("record_id");
        if (recordId != null) {
            data.put("punishmentId", String.valueOf(recordId));
            data.put("punishment_id", String.valueOf(recordId));
        }

        Punishment sentence = Punishment.fromMap(data);
        if (sentence == null) {
            return null;
        }

        Object jailName = data.containsKey("jail_name") ? data.get("jail_name") : data.get("jailName");
        JailRecord record = new JailRecord(sentence, jailName != null ? String.valueOf(jailName) : null);

        Object releasedBy = data.get("released_by");
        if (releasedBy != null) {
            try {
                record.releasedBy = UUID.fromString(String.valueOf(releasedBy).trim());
            } catch (IllegalArgumentException ignored) {
                // An unreadable releaser is dropped; the record itself is still valid.
            }
        }
        Object releaseReason = data.get("release_reason");
        record.releaseReason = releaseReason != null ? String.valueOf(releaseReason) : null;

        Object state = data.get("player_state");
        if (state instanceof Map<?, ?> stateMap) {
            for (Map.Entry<?, ?> entry : stateMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    record.playerState.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        return record;
    }

    public UUID getRecordId() {
        return sentence.getPunishmentId();
    }

    public UUID getPlayerId() {
        return sentence.getPlayerId();
    }

    public String getJailName() {
        return jailName;
    }

    public UUID getJailedBy() {
        return sentence.getStaffId();
    }

    public String getReason() {
        return sentence.getReason();
    }

    public Long getDuration() {
        return sentence.getDuration();
    }

    /**
     * The time the sentence started, in epoch milliseconds.
     */
    public long getJailTime() {
        return sentence.getIssuedTime();
    }

    /**
     * False once the sentence has expired or the player was released.
     */
    public boolean isActive() {
        return sentence.isActive();
    }

    public boolean isExpired() {
        return sentence.isExpired();
    }

    public boolean isPermanent() {
        return sentence.isPermanent();
    }

    /**
     * Null for a permanent sentence, 0 once expired.
     */
    public Long getRemainingTime() {
        return sentence.getRemainingTime();
    }

    public String getRemainingTimeString() {
        return sentence.getRemainingTimeString();
    }

    /**
     * Ends the sentence, so the record is no longer active, and keeps who released the player and
     * why.
     */
    public void release(UUID staffId, String reason) {
        sentence.setActive(false);
        this.releasedBy = staffId;
        this.releaseReason = reason;
    }

    /**
     * Returns the stored value for the key, or null when it is missing or of another type.
     */
    public <T> T getPlayerState(String key, Class<T> type) {
        Object value = playerState.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void setPlayerState(String key, Object value) {
        playerState.put(key, value);
    }
}
