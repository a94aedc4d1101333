/*
 * Holds a read-only copy of attribute values keyed by type. The constructor copies the given map
 * into an EnumMap, so later changes to the caller's map do not show here. get returns 0.0 for a
 * null type and the type's default for an absent entry.
 */
package com.cyvivik.core.attributes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Immutable snapshot of attribute values by type.
 */
public final class AttributeSet {

    private final Map<AttributeType, Double> values;

    AttributeSet(Map<AttributeType, Double> values) {
        EnumMap<AttributeType, Double> copy = new EnumMap<>(AttributeType.class);
        copy.putAll(values);
        this.values = Collections.unmodifiableMap(copy);
    }

    public double get(AttributeType type) {
        if (type == null) {
            return 0.0;
        }
        return this.values.getOrDefault(type, type.getDefaultValue());
    }

    public Map<AttributeType, Double> asMap() {
        return this.values;
    }
}
