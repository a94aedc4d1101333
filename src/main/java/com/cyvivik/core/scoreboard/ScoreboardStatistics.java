/*
 * Immutable snapshot of four scoreboard counts, fixed in the constructor and read back through
 * getters with no further logic. Nothing here checks that the counts are non-negative or that
 * active, forced and temporary add up to or stay within the total.
 */
package com.cyvivik.core.scoreboard;

/**
 * Statistics for the scoreboard system.
 */
public final class ScoreboardStatistics {
    private final int activeScoreboards;
    private final int forcedScoreboards;
    private final int temporaryScoreboards;
    private final int totalScoreboards;

    public ScoreboardStatistics(int activeScoreboards, int forcedScoreboards, int temporaryScoreboards, int totalScoreboards) {
        this.activeScoreboards = activeScoreboards;
        this.forcedScoreboards = forcedScoreboards;
        this.temporaryScoreboards = temporaryScoreboards;
        this.totalScoreboards = totalScoreboards;
    }

    public int getActiveScoreboards() {
        return activeScoreboards;
    }

    public int getForcedScoreboards() {
        return forcedScoreboards;
    }

    public int getTemporaryScoreboards() {
        return temporaryScoreboards;
    }

    public int getTotalScoreboards() {
        return totalScoreboards;
    }
}
