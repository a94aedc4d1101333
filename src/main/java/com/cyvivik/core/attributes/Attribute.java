/*
 * Holds one numeric value for one entity and attribute type, with an optional source UUID and
 * name. The constructor and setValue both reject values that AttributeType.isValidValue refuses,
 * so an instance only holds a value its type accepts. withValue, withSource, copy and the
 * arithmetic helpers build new instances where they succeed, while setValue changes this one in
 * place. Substring tests on the source name sort attributes into overlapping temporary, equipment
 * and skill groups, and the type's category picks the display format.
 */
package com.cyvivik.core.attributes;

import java.util.Objects;
import java.util.UUID;

public final class Attribute {

    private final UUID id;

    private final UUID entityId;

    private final AttributeType type;

    private double value;

    private final UUID sourceId;

    private final String sourceName;

    private final long timestamp;

    public Attribute(UUID entityId, AttributeType type, double value) {
        this(entityId, type, value, null, null);
    }

    public Attribute(UUID entityId, AttributeType type, double value, UUID sourceId, String sourceName) {
        if (entityId == null) {
            throw new IllegalArgumentException("Entity ID cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Attribute type cannot be null");
        }
        if (!type.isValidValue(value)) {
            throw new IllegalArgumentException("Invalid value " + value + " for type " + type.getKey());
        }

        // Every construction, including copy and the with-methods, draws a new random id and a
        // fresh timestamp, so results differ in id and age from the instance they came from.
        this.id = UUID.randomUUID();
        this.entityId = entityId;
        this.type = type;
        this.value = value;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getId() {
        return id;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public AttributeType getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public boolean setValue(double value) {
        if (!type.isValidValue(value)) {
            return false;
        }
        this.value = value;
        return true;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * An invalid new value returns this same instance rather than a copy, so a caller can compare
     * the result with the original to spot a rejected change.
     */
    public Attribute withValue(double newValue) {
        if (!type.isValidValue(newValue)) {
            return this;
        }
        return new Attribute(entityId, type, newValue, sourceId, sourceName);
    }

    public Attribute withSource(UUID newSourceId, String newSourceName) {
        return new Attribute(entityId, type, value, newSourceId, newSourceName);
    }

    public Attribute add(double amount) {
        return withValue(value + amount);
    }

    public Attribute subtract(double amount) {
        return withValue(value - amount);
    }

    public Attribute multiply(double factor) {
        return withValue(value * factor);
    }

    /**
     * A zero divisor returns this instance unchanged instead of dividing by zero.
     */
    public Attribute divide(double divisor) {
        if (divisor == 0.0) {
            return this;
        }
        return withValue(value / divisor);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Attribute)) return false;

        Attribute other = (Attribute) obj;
        // Equality ignores id, value, source and timestamp: two attributes for the same entity and
        // type are equal even with different values, so a set or map keyed on them keeps at most
        // one per entity and type.
        return entityId.equals(other.entityId) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, type);
    }

    @Override
    public String toString() {
        return String.format("Attribute{entity=%s, type=%s, value=%.2f, source=%s}",
                entityId.toString().substring(0, 8), type.getKey(), value, sourceName);
    }

    /**
     * Matching is a case-sensitive substring test, and the groups overlap: a source named
     * "armor_bonus" counts as temporary here and also as equipment in isFromEquipment.
     */
    public boolean isTemporary() {
        return sourceName != null && (sourceName.contains("temporary") ||
                sourceName.contains("bonus") ||
                sourceName.contains("buff") ||
                sourceName.contains("effect"));
    }

    public boolean isFromEquipment() {
        return sourceName != null && (sourceName.contains("equipment") ||
                sourceName.contains("item") ||
                sourceName.contains("gear") ||
                sourceName.contains("weapon") ||
                sourceName.contains("armor"));
    }

    public boolean isFromSkill() {
        return sourceName != null && (sourceName.contains("skill") ||
                sourceName.contains("ability") ||
                sourceName.contains("spell") ||
                sourceName.contains("power"));
    }

    /**
     * Worked cases: a PERCENTAGE value 0.25 prints "25.0%", a TIME_MINUTES value 90 prints "1.5m"
     * because the value is divided by 60, and otherwise 5.0 prints "5" while 5.25 prints "5.25";
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public String getFormattedValue() {
        switch (type.getCategory()) {
            case PERCENTAGE:
                return String.format("%.1f%%", value * 100);
            case TIME_SECONDS:
                return String.format("%.1fs", value);
            case TIME_MINUTES:
                return String.format("%.1fm", value / 60.0);
            case DISTANCE_BLOCKS:
                return String.format("%.1f blocks", value);
            default:
                if (type == AttributeType.CRITICAL_CHANCE) {
                    return String.format("%.1f%%", value * 100);
                }
                if (value == Math.floor(value)) {
                    return String.format("%.0f", value);
                }
                return String.format("%.2f", value);
        }
    }

    public Attribute copy() {
        return new Attribute(entityId, type, value, sourceId, sourceName);
    }

    /**
     * The comparison is strict, so an attribute exactly maxAge milliseconds old is not yet
     * expired.
     */
    public boolean isExpired(long maxAge) {
        return System.currentTimeMillis() - timestamp > maxAge;
    }

    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }
}
