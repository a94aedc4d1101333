// Stand-in: Bukkit Score (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scoreboard;

/** One entry's score in an objective. */
public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public void setScore(int value) { objective.setScore(entry, value); }

    public int getScore() {
        Integer v = objective.scoreOf(entry);
        return v == null ? 0 : v;
    }

    public boolean isScoreSet() { return objective.scoreOf(entry) != null; }
    public String getEntry() { return entry; }
}
