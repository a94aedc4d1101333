package com.cyvivik.core.api.claims;

/**
 * Represents the boundary style of a claim.
 */
public enum ClaimShape {
    /**
     * Boundary styles a claim can use.
     */
    SQUARE,
    POLYGON
}
