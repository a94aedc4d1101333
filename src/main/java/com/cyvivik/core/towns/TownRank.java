/*
 * Ranks ordered from most to least senior; isAtLeast compares declaration order.
 */
package com.cyvivik.core.towns;

public enum TownRank {
    LEADER,
    OFFICER,
    MEMBER;

    public boolean isAtLeast(TownRank other) {
        return this.ordinal() <= other.ordinal();
    }
}
