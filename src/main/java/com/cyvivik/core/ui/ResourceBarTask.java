package com.cyvivik.core.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Periodic task responsible for aggregating segments from all registered resource bar contributors and
 * displaying a compact action bar for every online player. Exceptions originating from contributors are
 * swallowed.
 */
public final class ResourceBarTask implements Runnable {
    /**
     * Duration in bus counter steps, about 50 server ticks, which outlasts the 20-tick run period
     * so the line does not flicker off between runs.
     */
    private static final int BAR_DURATION = 25;

    @Override
    public void run() {
        List<Function<Player, String>> contributors = ResourceBarAPI.getContributors();
        if (contributors.isEmpty()) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            List<String> segments = new ArrayList<>();
            for (Function<Player, String> contributor : contributors) {
                try {
                    String segment = contributor.apply(player);
                    // Null or blank segments are skipped so no empty separators appear.
                    if (segment != null && !segment.isBlank()) segments.add(segment);
                } catch (Exception ignored) {
                    // swallow external contributor exceptions
                }
            }
            if (segments.isEmpty()) continue;
            String line = String.join(" <dark_gray>|</dark_gray> ", segments);
            // RESOURCE priority decides whether this line can override another live channel.
            UiBarsAPI.sendActionBar(player, ActionBarChannel.RESOURCE, line, BAR_DURATION);
        }
    }
}
