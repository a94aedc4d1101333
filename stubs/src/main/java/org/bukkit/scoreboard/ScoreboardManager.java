// Stand-in: Bukkit ScoreboardManager (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scoreboard;

/** Hands out scoreboards. */
public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
