package com.cyvivik.core.api.claims;

/**
 * Permission flags that can be toggled per claim.
 */
public enum ClaimFlag {
    /**
     * Each flag below is a separate permission that a claim can switch on or off.
     */
    BREAK,
    PLACE,
    CONTAINER,
    REDSTONE,
    EXPLOSIONS,
    PVP,
    MOB_GRIEF,
    FIRE_SPREAD
}
