/*
 * Declares per-player scoreboard setters for combat status, combat timeout end time, combat target
 * name and health, and menu status.
 */
package com.cyvivik.core.api.scoreboard;

import org.bukkit.entity.Player;

public interface ScoreboardService {

    void setInCombat(Player player, boolean inCombat);

    void setCombatTimeout(Player player, long timeoutEndMillis);

    void setCombatTarget(Player player, String targetName);

    void setCombatTargetHealth(Player player, double current, double max);

    void setInMenu(Player player, boolean inMenu);

}
