package com.cyvivik.core.scoreboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One scoreboard layout from config.yml ("scoreboards.&lt;id&gt;").
 * <pre>
 * scoreboards:
 *   main:
 *     title: "&lt;gold&gt;Runestone"           # text, or a list of frames for an animated title
 *     lines:
 *       - "&lt;gray&gt;Player: &lt;white&gt;%player%"  # text, or a list of frames for an animated line
 *     conditions:                        # optional; keys as ScoreboardProvider.evaluateCondition
 *       world: [world_nether]
 * </pre>
 * Animated entries show one frame at a time; advanceAnimations() moves every one to its next
 * frame. Animation state is shared by all players viewing the layout.
 */
public class CoreScoreboard {

    private final String id;
    private final List<String> titleFrames;
    private final List<List<String>> lineFrames;
    private final Map<String, Object> conditions;
    private final boolean animated;
    private int frame;

    /**
     * @throws IllegalArgumentException when the layout has neither a title nor lines
     */
    public CoreScoreboard(String id, ConfigurationSection section) {
        if (section == null || (!section.contains("title") && !section.contains("lines"))) {
            throw new IllegalArgumentException("layout needs a title or lines");
        }
        this.id = id;
        this.titleFrames = frames(section.get("title"));

        List<List<String>> lines = new ArrayList<>();
        List<?> rawLines = section.getList("lines");
        if (rawLines != null) {
            for (Object raw : rawLines) {
                lines.add(frames(raw));
            }
        }
        this.lineFrames = lines;

        Map<String, Object> conds = new LinkedHashMap<>();
        ConfigurationSection condSection = section.getConfigurationSection("conditions");
        if (condSection != null) {
            conds.putAll(condSection.getValues(false));
        }
        this.conditions = Collections.unmodifiableMap(conds);

        boolean anyAnimated = titleFrames.size() > 1;
        for (List<String> f : lineFrames) {
            if (f.size() > 1) anyAnimated = true;
        }
        this.animated = anyAnimated;
    }

    /**
     * A list gives its entries as frames; any other value is one frame; null gives one empty frame.
     */
    private static List<String> frames(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                out.add(o == null ? "" : String.valueOf(o));
            }
        } else if (raw != null) {
            out.add(String.valueOf(raw));
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    public String getId() {
        return id;
    }

    public synchronized String getCurrentTitle() {
        return titleFrames.get(frame % titleFrames.size());
    }

    public synchronized List<String> getCurrentLines() {
        List<String> out = new ArrayList<>(lineFrames.size());
        for (List<String> f : lineFrames) {
            out.add(f.get(frame % f.size()));
        }
        return out;
    }

    public Map<String, Object> getConditions() {
        return conditions;
    }

    /**
     * True when every condition with a value holds for the player.
     */
    public boolean satisfiesConditions(ScoreboardProvider provider, Player player) {
        for (Map.Entry<String, Object> e : conditions.entrySet()) {
            if (e.getValue() == null) continue;
            if (!provider.evaluateCondition(player, e.getKey(), e.getValue())) return false;
        }
        return true;
    }

    public boolean hasAnimations() {
        return animated;
    }

    public synchronized void advanceAnimations() {
        // Wraps well before overflow; each entry takes frame modulo its own frame count.
        frame = (frame + 1) % 1_000_000;
    }
}
