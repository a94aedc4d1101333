package com.cyvivik.core.commands;

import com.cyvivik.core.moderation.server.MaintenanceManager;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for maintenance operations
 * Usage: /mod maintenance <on/off/kick/staff> [reason]
 */
public class MaintenanceCommand {
    
    /**
     * Execute the maintenance command
     * @param sender Command sender
     * @param args Command arguments
     * @return true if executed successfully
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.maintenance")) {
            sender.sendMessage("§cYou don't have permission to use maintenance commands.");
            return true;
        }
        
        if (args.length < 1) {
            sendHelpMessage(sender);
            return true;
        }
        
        String subCommand = args[0].toLowerCase();
        // Console and other non-player senders are recorded under the all-zero UUID.
        UUID staffId = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        
        switch (subCommand) {
            case "on":
                // The subcommand is lower-cased with the default locale before matching, so "ON"
                // and "on" behave the same.
                return handleToggleCommand(sender, true, staffId, args);
            case "off":
                return handleToggleCommand(sender, false, staffId, args);
            case "kick":
                return handleKickCommand(sender, args);
            // "staff" and "kickoff" both map to the staff handler. "staff" reads an optional on/off
            // argument as listed in the help text (enabling when none is given), while "kickoff"
            // always disables.
            case "staff":
                return handleStaffCommand(sender, args.length < 2 || !args[1].equalsIgnoreCase("off"));
            case "kickoff":
                return handleStaffCommand(sender, false);
            default:
                sendHelpMessage(sender);
                return true;
        }
    }
    
    /**
     * Handle maintenance toggle commands
     * @param sender Command sender
     * @param enable True to enable, false to disable
     * @param staffId Staff member ID
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleToggleCommand(CommandSender sender, boolean enable, UUID staffId, String[] args) {
        MaintenanceManager manager = MaintenanceManager.getInstance();
        
        if (enable) {
            // Everything after the subcommand is joined with single spaces to form the reason, so
            // "on server update" gives "server update".
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Maintenance mode enabled";
            if (manager.enableMaintenance(reason, staffId, true, true)) {
                sender.sendMessage("§aMaintenance mode enabled!");
            } else {
                sender.sendMessage("§cFailed to enable maintenance mode!");
            }
        } else {
            if (manager.disableMaintenance(staffId)) {
                sender.sendMessage("§aMaintenance mode disabled!");
            } else {
                sender.sendMessage("§cFailed to disable maintenance mode!");
            }
        }
        
        return true;
    }
    
    /**
     * Handle kick new players command
     * @param sender Command sender
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleKickCommand(CommandSender sender, String[] args) {
        MaintenanceManager manager = MaintenanceManager.getInstance();
        // The kick and staff subcommands do nothing unless maintenance is already active.
        if (!manager.isInMaintenance()) {
            sender.sendMessage("§cMaintenance mode is not active.");
            return true;
        }
        
        String newState = args.length > 1 ? args[1] : "toggle";
        UUID staffId = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        
        // Re-enables maintenance with the same reason and staff bypass, the kick flag set only when "on" is given
        String reason = manager.getMaintenanceReason();
        boolean allowStaff = manager.getStatistics().isAllowStaff();
        manager.disableMaintenance(staffId);
        if (manager.enableMaintenance(reason, staffId, newState.equals("on"), allowStaff)) {
            sender.sendMessage("§aNew players will now be kicked during maintenance!");
        } else {
            sender.sendMessage("§cFailed to update kick setting!");
        }
        
        return true;
    }
    
    /**
     * Handle staff bypass command
     * @param sender Command sender
     * @param enable True to enable, false to disable
     * @return true if handled successfully
     */
    private boolean handleStaffCommand(CommandSender sender, boolean enable) {
        MaintenanceManager manager = MaintenanceManager.getInstance();
        if (!manager.isInMaintenance()) {
            sender.sendMessage("§cMaintenance mode is not active.");
            return true;
        }
        
        // Re-enables maintenance with the same reason and kick flag and the new staff bypass
        UUID staffId = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        String reason = manager.getMaintenanceReason();
        boolean kickNew = manager.getStatistics().isKickNewPlayers();
        manager.disableMaintenance(staffId);
        manager.enableMaintenance(reason, staffId, kickNew, enable);
        sender.sendMessage("§7Staff bypass setting updated to: " + (enable ? "enabled" : "disabled"));
        return true;
    }
    
    /**
     * Send help message
     * @param sender Command sender
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage("\u00a78\u00a7m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        sender.sendMessage("§8[§aMaintenance Commands§8]");
        sender.sendMessage("\u00a78\u00a7m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        sender.sendMessage("§7/mod maintenance on <reason> §8- §7Enable maintenance mode");
        sender.sendMessage("§7/mod maintenance off §8- §7Disable maintenance mode");
        sender.sendMessage("§7/mod maintenance kick <on/off> §8- §7Set new player kicking");
        sender.sendMessage("§7/mod maintenance staff <on/off> §8- §7Set staff bypass");
        sender.sendMessage("\u00a78\u00a7m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }
}
