package com.cyvivik.core.api;

import java.util.UUID;

/**
 * Minimal representation of a player exposed by Core/API facades.
 */
public interface RunestonePlayer {
    UUID id();
    String name();
    boolean online();
    /**
     * This returns a snapshot of the stats rather than a live view.
     */
    RunestoneStats statsSnapshot();
}
