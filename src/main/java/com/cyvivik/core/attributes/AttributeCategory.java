/*
 * Groups attribute types by game area and by value unit, each with a short readable description.
 * Attribute.getFormattedValue uses the unit constants PERCENTAGE, TIME_SECONDS, TIME_MINUTES and
 * DISTANCE_BLOCKS to pick a display format, and any other category falls to its plain-number
 * default.
 */
package com.cyvivik.core.attributes;

public enum AttributeCategory {

    HEALTH("Health-related attributes"),

    COMBAT("Combat and damage attributes"),

    MOVEMENT("Movement and speed attributes"),

    RESOURCE("Resource pool attributes"),

    EXPERIENCE("Experience and progression attributes"),

    GATHERING("Resource gathering attributes"),

    CRAFTING("Crafting and production attributes"),

    RESISTANCE("Damage resistance attributes"),

    SOCIAL("Social interaction attributes"),

    STEALTH("Stealth and detection attributes"),

    UTILITY("General utility attributes"),

    PERCENTAGE("Percentage-based values"),

    TIME_SECONDS("Time durations in seconds"),

    TIME_MINUTES("Time durations in minutes"),

    DISTANCE_BLOCKS("Distance measurements in blocks");

    private final String description;

    AttributeCategory(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
