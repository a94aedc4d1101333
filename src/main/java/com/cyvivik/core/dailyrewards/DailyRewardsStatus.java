/*
 * Holds a read-only snapshot of one player's daily-reward state for UI and preview. The
 * constructor replaces null strings with "", so an empty deny reason or date means absent. All
 * other fields are stored exactly as passed.
 */
package com.cyvivik.core.dailyrewards;

/** Instantaneu de status pentru daily rewards. */
public final class DailyRewardsStatus {

    public final boolean enabled;
    public final boolean canClaimToday;
    /** Motiv lizibil dacă !canClaimToday sau !enabled (poate fi gol dacă totul e OK). */
    public final String denyReason;

    public final int cycleLengthDays;
    public final int currentCycleDay;
    public final int dayStreak;
    public final int streakWeeks;
    public final String lastClaimDateIso;
    public final String nextEligibleDateIso;

    public DailyRewardsStatus(boolean enabled, boolean canClaimToday, String denyReason,
                              int cycleLengthDays, int currentCycleDay, int dayStreak, int streakWeeks,
                              String lastClaimDateIso, String nextEligibleDateIso) {
        this.enabled = enabled;
        this.canClaimToday = canClaimToday;
        // An empty deny reason therefore means either that claiming is allowed or that no reason
        // was given; check canClaimToday and enabled rather than this string.
        this.denyReason = denyReason == null ? "" : denyReason;
        this.cycleLengthDays = cycleLengthDays;
        this.currentCycleDay = currentCycleDay;
        this.dayStreak = dayStreak;
        this.streakWeeks = streakWeeks;
        // Both dates become "" when null, so an empty string rather than null signals that no date
        // exists.
        this.lastClaimDateIso = lastClaimDateIso == null ? "" : lastClaimDateIso;
        this.nextEligibleDateIso = nextEligibleDateIso == null ? "" : nextEligibleDateIso;
    }
}
