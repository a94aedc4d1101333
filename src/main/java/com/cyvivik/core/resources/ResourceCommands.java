/*
 * Static handlers behind the resource commands. Each one checks its sender, or finds an online
 * target by exact name, then calls ResourceManager or the player's CorePlayer record and reports
 * the result through Messages. Every handler returns false after an early failure, such as a
 * non-player sender or an unknown player, and true once the change has been applied. Amounts are
 * not checked here; ResourceManager clamps them according to the resource config.
 */
package com.cyvivik.core.resources;

import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command helpers for resources: refill, admin set/give/take and HUD preference toggles.
 */
public final class ResourceCommands {

    private ResourceCommands() {}

    /**
     * Refills the sender's own resource to its current maximum. Console senders get an error and
     * nothing changes.
     */
    public static boolean refillSelf(CommandSender sender, ResourceType type) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        ResourceManager.refill(p, type);
        Messages.sendSuccess(sender, "<aqua>Mana refilled.</aqua>");
        return true;
    }

    public static boolean adminSet(CommandSender sender, ResourceType type, String playerName, int amount) {
        // Exact-name lookup only finds online players, so an offline name ends in the not-found
        // branch.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found.</red>");
            return false;
        }
        // The stored value goes through ResourceManager clamping. With a max of 100 and default
        // config, setting 150 stores 100 and setting -5 stores 0, while the message echoes the
        // requested amount.
        ResourceManager.setCurrent(target.getUniqueId(), type, amount);
        Messages.sendSuccess(sender, msgPrefix(type) + " set to <white>" + amount + "</white> for <yellow>" + target.getName() + "</yellow>.");
        return true;
    }

    public static boolean adminGive(CommandSender sender, ResourceType type, String playerName, int amount) {
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found.</red>");
            return false;
        }
        int cur = ResourceManager.getCurrent(target, type);
        // Read-modify-write through the manager: with 40 current, giving 80 asks for 120, which is
        // cut to the max unless over-max is allowed.
        ResourceManager.setCurrent(target.getUniqueId(), type, cur + amount);
        Messages.sendSuccess(sender, "Gave " + amount + " " + msgPrefix(type) + " to <yellow>" + target.getName() + "</yellow>.");
        return true;
    }

    public static boolean adminTake(CommandSender sender, ResourceType type, String playerName, int amount) {
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found.</red>");
            return false;
        }
        int cur = ResourceManager.getCurrent(target, type);
        // Taking 30 from 10 asks for -20, which becomes 0 unless negative values are allowed in
        // config.
        ResourceManager.setCurrent(target.getUniqueId(), type, cur - amount);
        Messages.sendSuccess(sender, "Took " + amount + " " + msgPrefix(type) + " from <yellow>" + target.getName() + "</yellow>.");
        return true;
    }

    public static boolean toggleHud(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
        // Flips the stored HUD preference. The message reads the flag back after the write, so it
        // reports the new state.
        cp.setHudResourcesEnabled(!cp.isHudResourcesEnabled());
        Messages.sendInfo(sender, cp.isHudResourcesEnabled() ? "<green>Resources HUD enabled.</green>" : "<yellow>Resources HUD disabled.</yellow>");
        return true;
    }

    public static boolean hudOnOff(CommandSender sender, boolean on) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
        // Sets the preference outright, so repeating the same command changes nothing further.
        cp.setHudResourcesEnabled(on);
        Messages.sendInfo(sender, on ? "<green>Resources HUD enabled.</green>" : "<yellow>Resources HUD disabled.</yellow>");
        return true;
    }

    public static boolean hudStatus(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        boolean on = PlayerDataManager.get(p.getUniqueId()).isHudResourcesEnabled();
        Messages.sendInfo(sender, on ? "<green>Resources HUD: ON</green>" : "<yellow>Resources HUD: OFF</yellow>");
        return true;
    }

    /**
     * ResourceType has only MANA, so the label does not depend on its argument.
     */
    private static String msgPrefix(ResourceType type) {
        return "<aqua>Mana</aqua>";
    }
}
