// Stand-in: Bukkit Criteria (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scoreboard;

/** What an objective counts; the project only uses dummy objectives. */
public final class Criteria {
    /**
     * Bukkit defines many more criteria.
     */
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) { this.name = name; }

    public String getName() { return name; }
}
