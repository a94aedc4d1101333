// Stand-in: Bukkit Objective (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;

/** A titled list of entries with scores. */
public class Objective {
    private final Scoreboard board;
    private final String name;
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component value) { displayName = value; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot value) { slot = value; }
    public void numberFormat(NumberFormat format) { numberFormat = format; }
    public NumberFormat numberFormat() { return numberFormat; }
    public Score getScore(String entry) { return new Score(this, entry); }
    /**
     * After unregistering, Bukkit's objective methods throw IllegalStateException, but this stub's
     * objective keeps answering calls.
     */
    public void unregister() { board.unregister(this); }

    void setScore(String entry, int value) { scores.put(entry, value); }

    Integer scoreOf(String entry) { return scores.get(entry); }

    /** Entries from the highest score down, as a sidebar shows them. */
    public List<String> sidebarLines() {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(scores.entrySet());
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : list) out.add(e.getKey());
        return out;
    }
}
