/*
 * Prints each skill from the registered RunestoneSkillRegistry with the sender's level, XP within
 * that level and percent progress, read from the core XP service. Progress is measured against
 * ProfessionXpCurve at the level after capping it to the skill's maximum; if either the registry
 * or the XP service is missing, a single no-skills line is printed instead.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneSkillRegistry;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.xp.ProfessionXpCurve;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Lists registered skills and their per-skill level/progress for the player.
 * Skills without a positive max level are capped at 99.
 */
public class SkillsCommand implements CommandExecutor {

    private static final int DEFAULT_MAX_LEVEL = 99;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no output at all.
        if (!(sender instanceof Player)) {
            // Currently only showing player's own progress
            return true;
        }
        Player player = (Player) sender;

        player.sendMessage("§8[§6Skills§8]");

        RegisteredServiceProvider<RunestoneSkillRegistry> rsp = null;
        // Any error from the services lookup is swallowed, leaving rsp null so the no-skills
        // message is shown.
        try {
            rsp = Bukkit.getServicesManager().getRegistration(RunestoneSkillRegistry.class);
        } catch (Throwable t) {
            // ignore and fallback below
        }
        RunestoneXPService xpSvc = RunestoneCoreAPI.isAvailable() ? RunestoneCoreAPI.get().getXpService() : null;

        if (rsp != null && xpSvc != null) {
            RunestoneSkillRegistry registry = rsp.getProvider();
            for (RunestoneSkillRegistry.SkillInfo info : registry.getSkills()) {
                String id = info.id();
                String name = info.displayName();
                int maxLevel = info.maxLevel() > 0 ? info.maxLevel() : DEFAULT_MAX_LEVEL;

                long total = xpSvc.getTotalXp(player.getUniqueId(), id);
                int level = xpSvc.getLevel(player.getUniqueId(), id);
                // Levels above the cap are shown at the cap, and the XP window is computed at that
                // capped level.
                int clampedLevel = Math.min(level, maxLevel);

                long xpToNext = ProfessionXpCurve.xpToNextLevel(clampedLevel);
                long baseForLevel = ProfessionXpCurve.totalXpForLevel(clampedLevel);
                long currentLevelXp = Math.max(0L, total - baseForLevel);
                int percent = 0;
                // A non-positive XP requirement leaves progress at 0%; otherwise it is capped at
                // 100%, e.g. 300 of 400 XP gives 75%.
                if (xpToNext > 0) {
                    percent = (int) Math.min(100, Math.round((currentLevelXp * 100.0) / xpToNext));
                }

                player.sendMessage(" §e" + name + ": §aLevel " + clampedLevel + " §7(" + currentLevelXp + " / " + xpToNext + " XP)");
                player.sendMessage(" §7Progress: §f" + percent + "%");
            }
        } else {
            player.sendMessage(" §7No skills currently registered.");
        }
        return true;
    }
}
