/*
 * Holds one player's moderation record: punishments keyed by their id, staff notes, and a
 * free-form state map. Every mutator except setLastUpdated calls touch, so lastUpdated tracks the
 * latest change. Ban, mute, freeze and jail status are worked out on demand by scanning
 * punishments for an active one of the matching types. Expired punishments are only marked
 * inactive here; deleting them is left to callers such as the cleanup task.
 */
package com.cyvivik.core.moderation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ModerationData {

    private final UUID playerId;
    /**
     * Keyed by punishment id, so adding a punishment with an existing id replaces the old entry.
     */
    private final Map<UUID, Punishment> punishments;
    /**
     * Keeps insertion order and allows the same note to be added twice.
     */
    private final List<StaffNote> notes;
    private final Map<String, Object> playerState;

    private long lastUpdated;

    public ModerationData(UUID playerId) {
        this.playerId = playerId;
        this.punishments = new ConcurrentHashMap<>();
        this.notes = new ArrayList<>();
        this.playerState = new ConcurrentHashMap<>();
        this.lastUpdated = System.currentTimeMillis();
    }

    // ===== Player ID =====

    public UUID getPlayerId() {
        return playerId;
    }

    // ===== Punishments =====

    public void addPunishment(Punishment punishment) {
        // Invalid input is ignored and does not change lastUpdated.
        if (punishment == null || punishment.getPunishmentId() == null) return;

        punishments.put(punishment.getPunishmentId(), punishment);
        touch();
    }

    public void removePunishment(UUID punishmentId) {
        // lastUpdated is refreshed even when no punishment had this id.
        punishments.remove(punishmentId);
        touch();
    }

    public Punishment getPunishment(UUID punishmentId) {
        return punishments.get(punishmentId);
    }

    public List<Punishment> getAllPunishments() {
        // Returns a snapshot so callers can remove punishments while iterating over it.
        return new ArrayList<>(punishments.values());
    }

    /**
     * With several active punishments of one type, which is returned depends on map iteration
     * order.
     */
    public Punishment getActivePunishment(PunishmentType type) {
        for (Punishment p : punishments.values()) {
            if (p.getType() == type && p.isActive()) {
                return p;
            }
        }
        return null;
    }

    public List<Punishment> getActivePunishments() {
        List<Punishment> active = new ArrayList<>();

        for (Punishment p : punishments.values()) {
            if (p.isActive()) {
                active.add(p);
            }
        }

        return active;
    }

    public List<Punishment> getPunishmentsByType(PunishmentType type) {
        List<Punishment> filtered = new ArrayList<>();

        for (Punishment p : punishments.values()) {
            if (p.getType() == type) {
                filtered.add(p);
            }
        }

        return filtered;
    }

    public int getTotalPunishmentCount() {
        return punishments.size();
    }

    public int getActivePunishmentCount() {
        int count = 0;

        for (Punishment p : punishments.values()) {
            if (p.isActive()) {
                count++;
            }
        }

        return count;
    }

    public int getWarningCount() {
        return getPunishmentsByType(PunishmentType.WARNING).size();
    }

    /**
     * Counts permanent and temporary bans together, active or not.
     */
    public int getBanCount() {
        int count = 0;

        for (Punishment p : punishments.values()) {
            if (p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.TEMP_BAN) {
                count++;
            }
        }

        return count;
    }

    // ===== Active Punishment State =====

    public boolean isMuted() {
        // Either a permanent or a temporary mute counts as muted.
        return getActivePunishment(PunishmentType.MUTE) != null
                || getActivePunishment(PunishmentType.TEMP_MUTE) != null;
    }

    public boolean isBanned() {
        return getActivePunishment(PunishmentType.BAN) != null
                || getActivePunishment(PunishmentType.TEMP_BAN) != null;
    }

    public boolean isFrozen() {
        return getActivePunishment(PunishmentType.FREEZE) != null;
    }

    public boolean isJailed() {
        return getActivePunishment(PunishmentType.JAIL) != null;
    }

    // ===== Staff Notes =====

    public void addNote(StaffNote note) {
        if (note == null || note.getNoteId() == null) return;

        notes.add(note);
        touch();
    }

    public List<StaffNote> getNotes() {
        return new ArrayList<>(notes);
    }

    // ===== Player State Storage =====

    public void setPlayerState(String key, Object value) {
        // Null or blank keys are ignored; a null value makes the ConcurrentHashMap throw
        // NullPointerException, so use removePlayerState to clear a key.
        if (key == null || key.trim().isEmpty()) return;

        playerState.put(key, value);
        touch();
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayerState(String key, Class<T> type) {
        Object value = playerState.get(key);

        // A value of the wrong type is reported as null, the same as a missing key.
        if (value != null && type.isInstance(value)) {
            return (T) value;
        }

        return null;
    }

    public void removePlayerState(String key) {
        playerState.remove(key);
        touch();
    }

    public Map<String, Object> getAllPlayerState() {
        return new HashMap<>(playerState);
    }

    // ===== Maintenance =====

    public void cleanupExpiredPunishments() {
        Iterator<Punishment> iterator = punishments.values().iterator();
        boolean changed = false;

        while (iterator.hasNext()) {
            Punishment p = iterator.next();

            // Only flips the active flag; the entry stays in the map and still counts toward
            // totals.
            if (p.isExpired()) {
                p.setActive(false);
                changed = true;
            }
        }

        // lastUpdated moves only when at least one punishment was deactivated.
        if (changed) {
            touch();
        }
    }

    // ===== Metadata =====

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        // Non-positive values fall back to the current time, e.g. passing 0 stores the moment of
        // the call.
        this.lastUpdated = lastUpdated > 0
                ? lastUpdated
                : System.currentTimeMillis();
    }

    /**
     * Copies the maps and note list but shares the same Punishment and StaffNote objects with the
     * original.
     */
    public ModerationData copy() {
        ModerationData copy = new ModerationData(playerId);

        for (Punishment punishment : punishments.values()) {
            copy.addPunishment(punishment);
        }

        copy.notes.addAll(notes);
        copy.playerState.putAll(playerState);
        // Set last because addPunishment touched the copy and moved its timestamp to now.
        copy.lastUpdated = lastUpdated;

        return copy;
    }

    private void touch() {
        lastUpdated = System.currentTimeMillis();
    }
}
