/*
 * Lifts a freeze from an online player by asking the ModerationManager to pardon their FREEZE
 * punishment, after checking the freeze permission and the player argument, then reports whether a
 * freeze was removed.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.PunishmentType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Unfreeze command for moderation.
 * 
 * Allows staff to unfreeze players.
 */
public class UnfreezeCommand {
    
    /**
     * Executes the unfreeze command.
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.freeze")) {
            sender.sendMessage("§cYou don't have permission to use freeze commands.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod unfreeze <player>");
            return true;
        }
        
        // Only online players are resolved, so an offline player cannot be unfrozen here.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }
        
        // A non-player sender, such as the console, has no UUID of its own, so a constant one is
        // recorded as the staff id.
        UUID staffId = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        
        // Remove freeze using pardon
        boolean success = ModerationManager.getInstance().pardonPlayer(target.getUniqueId(), PunishmentType.FREEZE, staffId, "Unfrozen by staff");
        
        // A false result from the pardon is reported as the player not being frozen.
        if (success) {
            sender.sendMessage("§aSuccessfully unfroze §f" + target.getName() + "§7.");
        } else {
            sender.sendMessage("§cPlayer " + target.getName() + " is not frozen.");
        }
        
        return true;
    }
}
