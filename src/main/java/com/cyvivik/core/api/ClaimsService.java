package com.cyvivik.core.api;

import com.cyvivik.core.api.claims.Claim;
import com.cyvivik.core.api.claims.ClaimFlag;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Public Core claims service for modules and other plugins.
 * Provides read/write operations against the Core claims state.
 */
public interface ClaimsService {

    /**
     * @return true if the claims subsystem is enabled
     */
    boolean isEnabled();

    /**
     * Find the claim covering a location, if any.
     *
     * @param at location to test
     * @return the claim if present
     */
    Optional<Claim> getClaimAt(Location at);

    /**
     * List claims owned by a player.
     *
     * @param owner player UUID
     * @return list of claims
     */
    List<Claim> getClaims(UUID owner);

    /**
     * Create a new rectangular claim.
     *
     * @param owner owner UUID
     * @param world world name
     * @param minX min X
     * @param minZ min Z
     * @param maxX max X
     * @param maxZ max Z
     * @param initialFlags initial flags
     * @param trusted trusted set
     * @return created claim
     */
    Optional<Claim> createClaim(
            UUID owner,
            String world,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            Map<ClaimFlag, Boolean> initialFlags,
            Set<UUID> trusted
    );

    /**
     * Delete the claim at a location if the actor is authorized.
     *
     * @param actor actor UUID (player)
     * @param at location of claim
     * @param adminOverride if true, bypass ownership checks (admin)
     * @return true if deleted
     */
    boolean deleteClaimAt(UUID actor, Location at, boolean adminOverride);

    /**
     * Update a single flag on the claim at a location.
     *
     * @param at location
     * @param flag flag to set
     * @param value new value
     * @param actor actor UUID
     * @param adminOverride bypass trust/ownership checks
     * @return true if changed
     */
    boolean setFlagAt(Location at, ClaimFlag flag, boolean value, UUID actor, boolean adminOverride);

    /**
     * Add a trusted player to the claim at a location.
     *
     * @param at location
     * @param trusted player to trust
     * @param actor actor UUID
     * @param adminOverride bypass owner checks (admin)
     * @return true if changed
     */
    boolean addTrustedAt(Location at, UUID trusted, UUID actor, boolean adminOverride);

    /**
     * Remove a trusted player from the claim at a location.
     *
     * @param at location
     * @param trusted player to remove
     * @param actor actor UUID
     * @param adminOverride bypass owner checks (admin)
     * @return true if changed
     */
    boolean removeTrustedAt(Location at, UUID trusted, UUID actor, boolean adminOverride);
}
