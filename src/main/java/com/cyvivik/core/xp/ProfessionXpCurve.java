package com.cyvivik.core.xp;

/**
 * OSRS-style cumulative XP from level 1 → next for <em>profession</em> tracks.
 * Raw cumulative total: {@code 75 × (L − 1) + 300 × (2^((L − 1)/7) − 1)}; totals are
 * normalized so level 99 lands at exactly {@value #TARGET_XP_AT_99} XP.
 */
public final class ProfessionXpCurve {

    private static final int TARGET_LEVEL = 99;
    /** Cumulative profession XP required to hit level 99. */
    private static final long TARGET_XP_AT_99 = 30_000_000L;
    private static final double SCALE;

    static {
        double raw99 = rawTotalXpForLevel(TARGET_LEVEL);
        // The scale factor fixes the level 99 total at 30,000,000 XP, and every other level is
        // scaled by the same ratio.
        SCALE = TARGET_XP_AT_99 / raw99;
    }

    private ProfessionXpCurve() { }

    private static double rawTotalXpForLevel(int level) {
        if (level <= 1) {
            return 0.0;
        }
        double l = level;
        return 75.0 * (l - 1.0) + 300.0 * (Math.pow(2.0, (l - 1.0) / 7.0) - 1.0);
    }

    /** Cumulative XP from level 1 up to {@code level} (OSRS shape, scaled; level 99 = {@value #TARGET_XP_AT_99}). */
    public static long totalXpForLevel(int level) {
        if (level <= 1) {
            return 0L;
        }
        // Returns level 99 exactly, so rounding of the scaled value cannot drift away from the
        // target.
        if (level == TARGET_LEVEL) {
            return TARGET_XP_AT_99;
        }
        long xp = Math.round(rawTotalXpForLevel(level) * SCALE);
        // Any level above 1 costs at least 1 XP, keeping totals strictly above level 1's zero.
        return Math.max(1L, xp);
    }

    public static long xpToNextLevel(int level) {
        if (level < 1) {
            // Levels below 1 are treated as level 1.
            return totalXpForLevel(2) - totalXpForLevel(1);
        }
        return totalXpForLevel(level + 1) - totalXpForLevel(level);
    }

    /** Highest level index {@code L} such that {@code totalXpForLevel(L) <= xp}. */
    public static int levelFromTotalXp(long xp, int maxLevel) {
        // The binary search assumes totals rise with level, and it returns 1 when even level 2 is
        // out of reach.
        if (xp <= 0L) {
            return 1;
        }
        int low = 1;
        int high = maxLevel;
        int result = 1;
        while (low <= high) {
            int mid = low + (high - low) / 2;
            if (totalXpForLevel(mid) <= xp) {
                result = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return result;
    }
}
