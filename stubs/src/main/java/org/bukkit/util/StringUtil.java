// Stand-in: Bukkit StringUtil (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to collection every original that starts with token, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        // Bukkit throws IllegalArgumentException for null arguments; this stub doesn't check.
        for (String s : originals) {
            if (startsWithIgnoreCase(s, token)) collection.add(s);
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
