/*
 * Handles the vanish command for a player sender. It first checks permission, then checks that the
 * sender is a player, then toggles or sets vanish through the shared VanishManager singleton. The
 * argument count picks the branch, and parseVanishType maps a type word to a VanishType. Each
 * outcome is reported to the player from the boolean that VanishManager returns.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.moderation.playercontrol.VanishManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Commands for managing vanished players
 */
public class VanishCommand {

    /**
     * Every path returns true, so the return value never signals failure; refused or failed
     * requests are reported only through chat messages.
     */
    public boolean execute(CommandSender sender, String[] args) {
        // Permission is checked before the player check, so a console sender without the node sees
        // the permission message rather than the players-only one.
        if (!sender.hasPermission("runestonecore.moderation.vanish")) {
            sender.sendMessage("§cYou don't have permission to use vanish commands.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        Player player = (Player) sender;
        VanishManager vanishManager = VanishManager.getInstance();

        // The bare command toggles; a single type argument vanishes with that type; more arguments
        // fall to the usage text and help.
        if (args.length == 0) {
            // Toggle vanish
            if (vanishManager.isVanished(player.getUniqueId())) {
                // Unvanishing takes no type, so the bare command leaves vanish the same way
                // whichever type was used to enter it.
                if (vanishManager.unvanishPlayer(player)) {
                    player.sendMessage("§aYou are no longer vanished!");
                } else {
                    player.sendMessage("§cFailed to unvanish!");
                }
            } else {
                // Vanishing from the bare command always uses FULL; the other types are reachable
                // through the type argument.
                VanishManager.VanishType type = VanishManager.VanishType.FULL;
                if (vanishManager.vanishPlayer(player, type)) {
                    player.sendMessage("§aYou have vanished (" + type.getDisplayName() + ")!");
                } else {
                    player.sendMessage("§cFailed to vanish!");
                }
            }
        } else if (args.length == 1) {
            // This branch never unvanishes and calls vanishPlayer whether or not the player is
            // already vanished. An unrecognised word such as foo parses to FULL rather than
            // producing an error.
            VanishManager.VanishType type = parseVanishType(args[0]);
            if (vanishManager.vanishPlayer(player, type)) {
                player.sendMessage("§aYou have vanished (" + type.getDisplayName() + ")!");
            } else {
                player.sendMessage("§cFailed to vanish!");
            }
        } else {
            // Two or more arguments, for example vanish semi now, end here with the usage line
            // followed by the full help block.
            sender.sendMessage("§cUsage: /mod vanish <type>");
            sendHelpMessage(player);
        }

        return true;
    }

    /**
     * Matching is case-insensitive, so SEMI or NoPickup map like semi and nopickup, and the
     * default arm makes FULL the result for any other word.
     */
    private VanishManager.VanishType parseVanishType(String type) {
        return switch (type.toLowerCase()) {
            case "full" -> VanishManager.VanishType.FULL;
            case "semi" -> VanishManager.VanishType.SEMI;
            case "nopickup" -> VanishManager.VanishType.NO_PICKUP;
            case "nointeract" -> VanishManager.VanishType.NO_INTERACT;
            default -> VanishManager.VanishType.FULL;
        };
    }
    
    private void sendHelpMessage(Player player) {
        player.sendMessage("§8§m─────────────────────────────────");
        player.sendMessage("§8[§aVanish Commands§8]");
        player.sendMessage("§8§m─────────────────────────────────");
        player.sendMessage("§7/mod vanish §8- §7Toggle vanish (default: full)");
        player.sendMessage("§7/mod vanish <type> §8- §7Vanish with specific type");
        player.sendMessage("§7Types: full, semi, nopickup, nointeract");
        player.sendMessage("§7Vanish Effects:");
        player.sendMessage("§fFull: §7Invisible to all players");
        player.sendMessage("§fSemi: §7Invisible to non-staff players");
        player.sendMessage("§fNo Pickup: §7Invisible but can't pick up items");
        player.sendMessage("§fNo Interact: §7Invisible but can't interact");
        player.sendMessage("§8§m─────────────────────────────────");
    }
}
