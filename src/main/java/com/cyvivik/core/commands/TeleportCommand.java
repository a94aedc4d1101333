package com.cyvivik.core.commands;

import com.cyvivik.core.logging.LogUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleport management command for moderation.
 * 
 * Provides functionality to teleport to players or coordinates.
 */
public class TeleportCommand {
    
    /**
     * Executes the tp command.
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.teleport")) {
            sender.sendMessage("§cYou don't have permission to use teleport commands.");
            return true;
        }
        
        // At least the player name is required.
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod tp <player> §8OR §7/mod tp <player> <x> <y> <z> <world>");
            return true;
        }
        
        // args[0] must name an online player; for coordinate teleports that player is moved.
        Player player = Bukkit.getPlayer(args[0]);
        if (player == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }
        
        if (sender instanceof Player) {
            Player teleportedPlayer = (Player) sender;
            // With exactly one argument the sender goes to the player; otherwise args[1..3] are
            // read as coordinates for the named player.
            if (args.length == 1) {
                teleportToPlayer(teleportedPlayer, player);
            } else {
                teleportToLocation(player, args);
            }
        } else {
            sender.sendMessage("§cOnly players can use this command.");
        }
        
        return true;
    }
    
    /**
     * Teleports to another player.
     */
    private void teleportToPlayer(Player teleporter, Player target) {
        Location targetLocation = target.getLocation();
        teleporter.teleport(targetLocation);
        
        teleporter.sendMessage("§aTeleported to §f" + target.getName());
        target.sendMessage("§f" + teleporter.getName() + " §7teleported to you!");
        
        LogUtil.debug("Player " + teleporter.getName() + " teleported to " + target.getName());
    }
    
    /**
     * Teleports to specific coordinates.
     */
    private void teleportToLocation(Player teleporter, String[] args) {
        // x, y and z must all be present
        if (args.length < 4) {
            teleporter.sendMessage("§cInvalid coordinate format!");
            return;
        }
        try {
            double x = Double.parseDouble(args[1]);
            double y = Double.parseDouble(args[2]);
            double z = Double.parseDouble(args[3]);
            // The world is optional; without args[4] the teleporter's current world is used.
            String worldName = args.length > 4 ? args[4] : null;
            
            World world = worldName != null ? Bukkit.getWorld(worldName) : teleporter.getWorld();
            if (world == null) {
                teleporter.sendMessage("§cWorld not found: " + worldName);
                return;
            }
            
            Location location = new Location(world, x, y, z);
            teleporter.teleport(location);
            
            teleporter.sendMessage(String.format("§aTeleported to %s, %s, %s in %s", x, y, z, world.getName()));
            LogUtil.debug("Player " + teleporter.getName() + " teleported to coordinates " + x + ", " + y + ", " + z + " in " + world.getName());
        } catch (NumberFormatException e) {
            teleporter.sendMessage("§cInvalid coordinate format!");
        }
    }
}
