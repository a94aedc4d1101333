package com.cyvivik.core.api;

import java.util.Map;
import java.util.Set;

/**
 * Snapshot of player stats exposed by Core.
 */
public interface RunestoneStats {

    /**
     * Returns the numeric value for the provided stat key.
     *
     * @param key stat identifier
     * @return numeric value, or a default if absent
     */
    double getOrDefault(String key);

    /**
     * @return set of known stat keys
     */
    Set<String> keys();

    /**
     * @return map of stat keys to numeric values
     */
    Map<String, Double> asMap();
}
