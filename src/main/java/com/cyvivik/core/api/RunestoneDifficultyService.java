package com.cyvivik.core.api;

import org.bukkit.Location;

/**
 * Difficulty service providing a location-based multiplier.
 */
public interface RunestoneDifficultyService {

    /**
     * Calculate a multiplier at a location.
     *
     * @param location context location
     * @return multiplier
     */
    double getMultiplier(Location location);
}
