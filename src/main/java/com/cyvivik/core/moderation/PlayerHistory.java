package com.cyvivik.core.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * PlayerHistory - Complete moderation history for a player (in-memory aggregate).
 *
 * This combines punishments, staff notes, and warnings into a single aggregate view
 * for display or fast in-memory queries.
 */
public class PlayerHistory {

    private final UUID playerId;
    private final List<Punishment> punishments;
    private final List<StaffNote> notes;

    /**
     * Creates player history.
     *
     * @param playerId The UUID of the player
     */
    public PlayerHistory(UUID playerId) {
        this.playerId = playerId;
        this.punishments = new ArrayList<Punishment>();
        this.notes = new ArrayList<StaffNote>();
    }

    /**
     * Gets the player ID.
     */
    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * Adds a punishment to the history.
     *
     * @param punishment The punishment to add
     */
    public void addPunishment(Punishment punishment) {
        punishments.add(punishment);
    }

    /**
     * Adds a staff note to the history.
     *
     * @param note The staff note to add
     */
    public void addNote(StaffNote note) {
        notes.add(note);
    }

    /**
     * Gets all punishments.
     */
    public List<Punishment> getPunishments() {
        // Returns a copy, so callers cannot modify the internal list through it.
        return new ArrayList<Punishment>(punishments);
    }

    /**
     * Gets punishments by type.
     */
    public List<Punishment> getPunishmentsByType(PunishmentType type) {
        // The filtered lists are new lists, but the Punishment objects in them are the same
        // instances held here.
        return punishments.stream()
            .filter(p -> p.getType() == type)
            .collect(Collectors.toList());
    }

    /**
     * Gets active punishments.
     */
    public List<Punishment> getActivePunishments() {
        return punishments.stream()
            .filter(Punishment::isActive)
            .collect(Collectors.toList());
    }

    /**
     * Gets all notes.
     */
    public List<StaffNote> getNotes() {
        return new ArrayList<StaffNote>(notes);
    }

    /**
     * Gets total number of punishments.
     */
    public int getTotalPunishments() {
        return punishments.size();
    }

    /**
     * Gets number of active punishments.
     */
    public int getActivePunishmentCount() {
        return (int) punishments.stream().filter(Punishment::isActive).count();
    }

    /**
     * Gets warning count in the aggregate.
     */
    public int getWarningCount() {
        return getPunishmentsByType(PunishmentType.WARNING).size();
    }

    /**
     * Gets ban count in the aggregate (includes temporary bans).
     */
    public int getBanCount() {
        // A temporary ban counts the same as a permanent one, whether or not it is still active.
        return (int) punishments.stream()
            .filter(p -> p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.TEMP_BAN)
            .count();
    }

    /**
     * Checks whether there's an active mute (PERMANENT or TEMP).
     */
    public boolean isMuted() {
        return punishments.stream()
            .anyMatch(p -> (p.getType() == PunishmentType.MUTE || p.getType() == PunishmentType.TEMP_MUTE) && p.isActive());
    }

    /**
     * Checks whether there's an active ban (PERMANENT or TEMP).
     */
    public boolean isBanned() {
        return punishments.stream()
            .anyMatch(p -> (p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.TEMP_BAN) && p.isActive());
    }

    /**
     * Checks whether there's an active freeze.
     */
    public boolean isFrozen() {
        return punishments.stream()
            .anyMatch(p -> p.getType() == PunishmentType.FREEZE && p.isActive());
    }

    /**
     * Checks whether there's an active jail.
     */
    public boolean isJailed() {
        return punishments.stream()
            .anyMatch(p -> p.getType() == PunishmentType.JAIL && p.isActive());
    }

    /**
     * Gets recent punishments (last 10 most recent by issued time).
     */
    public List<Punishment> getRecentPunishments() {
        // Sorts newest first by issued time and keeps at most 10. Entries with equal times have no
        // defined order among themselves.
        return punishments.stream()
            .sorted((a, b) -> Long.compare(b.getIssuedTime(), a.getIssuedTime()))
            .limit(10)
            .collect(Collectors.toList());
    }

    /**
     * Gets recent notes (last 10 most recent by timestamp).
     */
    public List<StaffNote> getRecentNotes() {
        return notes.stream()
            .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
            .limit(10)
            .collect(Collectors.toList());
    }
}
