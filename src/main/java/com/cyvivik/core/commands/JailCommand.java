package com.cyvivik.core.commands;

import com.cyvivik.core.moderation.jail.JailManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for jail operations
 * Usage: /mod jail <player> [jail_name]
 */
public class JailCommand {
    
    /**
     * Execute the jail command
     * @param sender Command sender
     * @param args Command arguments
     * @return true if executed successfully
     */
    public boolean execute(CommandSender sender, String[] args) {
        // Every branch returns true, so Bukkit never prints its own usage text for this command.
        if (!sender.hasPermission("runestonecore.moderation.jail")) {
            sender.sendMessage("§cYou don't have permission to use jail commands.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod jail <player> [jail_name]");
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }
        
        // A missing, blank or whitespace-only jail name falls back to "default"; any other name is
        // trimmed and lower-cased with the root locale, so "  Cells " becomes "cells".
        final String rawJailName = args.length > 1 ? args[1] : "default";
        final String jailName = rawJailName == null || rawJailName.trim().isEmpty()
            ? "default"
            : rawJailName.trim().toLowerCase(Locale.ROOT);
        // Console and other non-player senders are recorded under the all-zero UUID rather than
        // null.
        UUID staffId = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        String reason = "Jailed by staff";
        
        JailManager jailManager = JailManager.getInstance();
        
        // Check if already jailed
        if (jailManager.isJailed(target.getUniqueId())) {
            sender.sendMessage("§cPlayer " + target.getName() + " is already jailed!");
            return true;
        }
        
        // The already-jailed check runs first so the sender gets a specific message; a false
        // result here is reported only as a generic failure.
        if (jailManager.jailPlayer(target.getUniqueId(), jailName, staffId, reason, null)) {
            sender.sendMessage("§aSuccessfully jailed " + target.getName() + " at " + jailName);
        } else {
            sender.sendMessage("§cFailed to jail " + target.getName());
        }
        
        return true;
    }
    
    /**
     * Tab complete for jail command
     * @param sender Command sender
     * @param args Command arguments
     * @return List of suggestions
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail")) {
            return null;
        }
        
        // Returning null for the first argument lets Bukkit fall back to its default suggestions.
        if (args.length == 1) {
            // Player name completion - let Bukkit handle it
            return null;
        } else if (args.length == 2) {
            JailManager jailManager = JailManager.getInstance();
            // Matching ignores case on both sides, and the results are sorted for a stable order.
            return jailManager.getJailLocationNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        
        return null;
    }
}
