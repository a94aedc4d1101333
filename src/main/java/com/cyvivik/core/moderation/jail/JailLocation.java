package com.cyvivik.core.moderation.jail;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;

/**
 * A named jail point with the radius a jailed player may move within.
 */
public class JailLocation {

    private final String name;
    private final Location location;
    /**
     * The staff member who set the jail; null when unknown, the all-zero UUID for the system.
     */
    private final UUID createdBy;
    /**
     * Every jail starts at a radius of 5 blocks, measured as straight-line distance from its
     * point.
     */
    private double escapeRadius = 5.0;

    public JailLocation(String name, Location location, UUID createdBy) {
        this.name = name;
        this.location = location;
        this.createdBy = createdBy;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public double getEscapeRadius() {
        return escapeRadius;
    }

    public void setEscapeRadius(double escapeRadius) {
        this.escapeRadius = escapeRadius;
    }

    /**
     * A sphere around the jail point: with the default radius of 5, standing 6 blocks above it
     * counts as outside. A location in another world, or without one, is outside rather than an
     * error.
     */
    public boolean isWithinRadius(Location other) {
        if (other == null || location == null || other.getWorld() == null || location.getWorld() == null) {
            return false;
        }
        if (!location.getWorld().equals(other.getWorld())) {
            return false;
        }
        return location.distanceSquared(other) <= escapeRadius * escapeRadius;
    }

    /**
     * One line for jail lists, e.g. "default - world (10.5, 64.0, -20.0), radius 5.0".
     */
    public String getDescription() {
        if (location == null || location.getWorld() == null) {
            return name + " - unknown world, radius " + escapeRadius;
        }
        return String.format(Locale.ROOT, "%s - %s (%.1f, %.1f, %.1f), radius %.1f",
                name, location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), escapeRadius);
    }
}
