/*
 * Shows a player's combat level progress on a private sidebar scoreboard, or replaces it with an
 * empty one. Each update builds a complete new scoreboard from CombatXpManager and
 * ProfessionXpCurve values instead of editing the existing one.
 */
package com.cyvivik.core.combat.ui;

import com.cyvivik.core.combat.CombatXpManager;
import com.cyvivik.core.xp.ProfessionXpCurve;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class CombatScoreboard {

    private CombatScoreboard() {
    }

    public static void update(Player player) {
        if (player == null) {
            return;
        }
        // Both methods return without effect when no Bukkit server is set.
        if (Bukkit.getServer() == null) {
            return;
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }

        // A fresh board each call means old lines, whose text embeds the values, never linger;
        // assigning it replaces whatever board the player had before.
        Scoreboard board = manager.getNewScoreboard();
        Component title = LegacyComponentSerializer.legacySection().deserialize("§6Combat Stats");
        Objective objective = board.registerNewObjective("combat", Criteria.DUMMY, title);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        long xp = CombatXpManager.getCombatXp(player);
        int level = CombatXpManager.getCombatLevel(player);
        long xpToNext = ProfessionXpCurve.xpToNextLevel(level);
        // XP earned within the current level, floored at 0.
        long currentLevelXp = Math.max(0L, xp - ProfessionXpCurve.totalXpForLevel(level));
        // Example: xp 1250, total for the level 1000 and xpToNext 500 give 250 and round(50.0) =
        // 50%; a non-positive xpToNext shows 100, and the result is capped at 100.
        int percent = xpToNext <= 0L ? 100 : (int) Math.min(100L, Math.round((currentLevelXp * 100.0) / xpToNext));

        // Scores 3, 2 and 1 only set the top-to-bottom order of the sidebar lines.
        objective.getScore("§fLevel: §a" + level).setScore(3);
        objective.getScore("§fProgress: §e" + percent + "%").setScore(2);
        objective.getScore("§fXP: §7" + currentLevelXp + " / " + xpToNext).setScore(1);

        player.setScoreboard(board);
    }

    public static void clear(Player player) {
        if (player == null) {
            return;
        }
        if (Bukkit.getServer() == null) {
            return;
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        // An empty board removes the sidebar.
        player.setScoreboard(manager.getNewScoreboard());
    }
}
