// Stand-in: Brigadier Suggestions (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completion texts offered for one word of a command line. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        // Keeps the given order and duplicates; Brigadier's Suggestions drops repeats and sorts
        // case-insensitively.
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
