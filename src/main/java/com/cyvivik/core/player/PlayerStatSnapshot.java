/*
 * Carries one player's UUID, name, combat XP, combat level and balance as final fields, set once
 * by the constructor and read through accessors named after each field.
 */
package com.cyvivik.core.player;

import java.util.UUID;

/** Immutable snapshot of player stats. */
public final class PlayerStatSnapshot {
    private final UUID uuid;
    private final String name;
    private final long combatXp;
    private final int combatLevel;
    private final double balance;

    /**
     * Arguments are stored as given, with no checks, so a null UUID or name or a negative balance
     * is kept unchanged.
     */
    public PlayerStatSnapshot(UUID uuid, String name, long combatXp, int combatLevel, double balance) {
        this.uuid = uuid;
        this.name = name;
        this.combatXp = combatXp;
        this.combatLevel = combatLevel;
        this.balance = balance;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public long combatXp() { return combatXp; }
    public int combatLevel() { return combatLevel; }
    public double balance() { return balance; }
}
