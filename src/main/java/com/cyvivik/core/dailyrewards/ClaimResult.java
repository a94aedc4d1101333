/*
 * Holds the immutable outcome of one daily-reward claim attempt. failure(message) gives a failed
 * result with every counter at zero, no week bonus and no summary lines. builder() collects fields
 * and summary lines one at a time, and build() turns them into a result. The private constructor
 * is the only place where a null message or list is normalized and where the list is wrapped
 * read-only.
 */
package com.cyvivik.core.dailyrewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rezultatul încercării de claim pentru UI / log. */
public final class ClaimResult {

    public final boolean success;
    /** Mesaj scurt pentru jucător. */
    public final String message;
    public final int awardedCycleDay;
    public final int newCycleDay;
    public final int dayStreak;
    public final int streakWeeks;
    public final boolean awardedWeekBonus;
    /** Linii citibile pentru ce s-a acordat. */
    public final List<String> awardedSummaryLines;

    public static ClaimResult failure(String message) {
        // All counters stay at 0 and the list is empty, so a failed result carries only its
        // message.
        return new ClaimResult(false, message, 0, 0, 0, 0, false, Collections.emptyList());
    }

    public static Builder builder() {
        return new Builder();
    }

    private ClaimResult(boolean success, String message, int awardedCycleDay,
                        int newCycleDay, int dayStreak, int streakWeeks,
                        boolean awardedWeekBonus, List<String> awardedSummaryLines) {
        this.success = success;
        // A null message becomes "", so callers can print it without checking for null.
        this.message = message == null ? "" : message;
        this.awardedCycleDay = awardedCycleDay;
        this.newCycleDay = newCycleDay;
        this.dayStreak = dayStreak;
        this.streakWeeks = streakWeeks;
        this.awardedWeekBonus = awardedWeekBonus;
        // The stored list is a read-only view over the list passed in; build() always passes a
        // fresh copy, so the view never sees later builder changes.
        this.awardedSummaryLines = awardedSummaryLines == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(awardedSummaryLines);
    }

    /**
     * Fields start at the Java defaults, so calling build() with no setters gives success=false,
     * message "", zero counters and no lines; success must be set explicitly for a successful
     * result.
     */
    public static final class Builder {
        private boolean success;
        private String message;
        private int awardedCycleDay;
        private int newCycleDay;
        private int dayStreak;
        private int streakWeeks;
        private boolean awardedWeekBonus;
        /**
         * Lines accumulate across addLine calls in call order and are never cleared, so reusing a
         * builder carries earlier lines into later results.
         */
        private final List<String> lines = new ArrayList<>();

        public Builder success(boolean v) {
            this.success = v;
            return this;
        }

        public Builder message(String v) {
            this.message = v;
            return this;
        }

        public Builder awardedCycleDay(int v) {
            this.awardedCycleDay = v;
            return this;
        }

        public Builder newCycleDay(int v) {
            this.newCycleDay = v;
            return this;
        }

        public Builder dayStreak(int v) {
            this.dayStreak = v;
            return this;
        }

        public Builder streakWeeks(int v) {
            this.streakWeeks = v;
            return this;
        }

        public Builder awardedWeekBonus(boolean v) {
            this.awardedWeekBonus = v;
            return this;
        }

        public Builder addLine(String line) {
            // Null and empty lines are dropped silently; the builder is still returned, so chained
            // calls continue.
            if (line != null && !line.isEmpty()) {
                lines.add(line);
            }
            return this;
        }

        public ClaimResult build() {
            // The copy detaches the result from this builder: addLine calls made after build() do
            // not show up in results already built.
            return new ClaimResult(success, message, awardedCycleDay,
                    newCycleDay, dayStreak, streakWeeks, awardedWeekBonus,
                    new ArrayList<>(lines));
        }
    }
}
