package com.cyvivik.core.api.claims;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/**
 * A personal land claim: a rectangle of blocks in one world, inclusive on X and Z and covering
 * the full height. Stored by ClaimsManager in data/claims/claims.yml.
 *
 * Immutable: ClaimsManager rebuilds the claim for every change of flags, trusted players or
 * messages.
 */
public final class Claim {

    private final UUID ownerId;
    /** World name, not the World object, so a claim in an unloaded world still loads. */
    private final String world;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final EnumMap<ClaimFlag, Boolean> flags = new EnumMap<>(ClaimFlag.class);
    private final Set<UUID> trusted;
    /** Null means the default text is shown. */
    private final String enterMessage;
    private final String leaveMessage;

    public Claim(UUID ownerId, String world, int minX, int minZ, int maxX, int maxZ,
                 Map<ClaimFlag, Boolean> flags, Set<UUID> trusted) {
        this(ownerId, world, minX, minZ, maxX, maxZ, flags, trusted, null, null);
    }

    public Claim(UUID ownerId, String world, int minX, int minZ, int maxX, int maxZ,
                 Map<ClaimFlag, Boolean> flags, Set<UUID> trusted,
                 String enterMessage, String leaveMessage) {
        this.ownerId = ownerId;
        this.world = world;
        // Corners may come in any order; contains and the chunk index rely on min <= max.
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxZ = Math.max(minZ, maxZ);
        if (flags != null) this.flags.putAll(flags);
        this.trusted = Collections.unmodifiableSet(trusted == null ? new HashSet<>() : new HashSet<>(trusted));
        this.enterMessage = enterMessage;
        this.leaveMessage = leaveMessage;
    }

    public UUID getOwnerId() { return ownerId; }
    public String getWorld() { return world; }
    public int getMinX() { return minX; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxZ() { return maxZ; }

    /**
     * Returns a fresh EnumMap copy, so callers may copy it again with new EnumMap<>(…) even when
     * it is empty, and cannot change this claim through it.
     */
    public Map<ClaimFlag, Boolean> getFlags() { return new EnumMap<>(flags); }

    /** Read-only set of trusted player ids. */
    public Set<UUID> getTrusted() { return trusted; }

    public String getEnterMessage() { return enterMessage; }
    public String getLeaveMessage() { return leaveMessage; }

    /**
     * True when the location is in this claim's world and inside its bounds, edges included.
     */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null) return false;
        if (!location.getWorld().getName().equals(world)) return false;
        int x = location.getBlockX();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
