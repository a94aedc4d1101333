/*
 * Administrative handlers that resolve an online player by name, fetch that player's loaded
 * CorePlayer record, and then change its village, set one building level, or print both back to
 * the sender. All three methods share the same two guards: a name with no online match, or a
 * record that is not loaded, sends an error and returns false without touching any data. The two
 * setters call PlayerDataManager.markDirty after changing the record, so the manager is told that
 * the record changed.
 */
package com.cyvivik.core.villagecraft;

import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class VillageCraftCommands {

    public boolean setVillage(CommandSender sender, String playerName, String villageId) {
        // getPlayerExact matches the full name rather than a prefix, and only among online
        // players, so a player who is offline is reported as not found.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found:</red> " + playerName);
            return false;
        }
        CorePlayer cp = PlayerDataManager.get(target.getUniqueId());
        if (cp == null) {
            Messages.sendError(sender, "<red>Player data is not loaded.</red>");
            return false;
        }
        cp.setVillageName(villageId);
        PlayerDataManager.markDirty(target.getUniqueId());
        Messages.sendSuccess(sender, "<green>Set village for </green><gold>" + target.getName() + "</gold><green> to </green><yellow>" + villageId + "</yellow>.");
        return true;
    }

    public boolean setBuilding(CommandSender sender, String playerName, String buildingId, int level) {
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found:</red> " + playerName);
            return false;
        }
        CorePlayer cp = PlayerDataManager.get(target.getUniqueId());
        if (cp == null) {
            Messages.sendError(sender, "<red>Player data is not loaded.</red>");
            return false;
        }
        // The id is stored lowercased with the root locale, and negative levels are raised to 0,
        // so "Forge" at level -2 is stored as "forge" at level 0.
        cp.setBuildingLevel(buildingId.toLowerCase(Locale.ROOT), Math.max(0, level));
        PlayerDataManager.markDirty(target.getUniqueId());
        Messages.sendSuccess(sender, "<green>Set building </green><yellow>" + buildingId + "</yellow><green> level to </green><yellow>" + level + "</yellow> for <gold>" + target.getName() + "</gold>.");
        return true;
    }

    public boolean info(CommandSender sender, String playerName) {
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found:</red> " + playerName);
            return false;
        }
        CorePlayer cp = PlayerDataManager.get(target.getUniqueId());
        if (cp == null) {
            Messages.sendError(sender, "<red>Player data is not loaded.</red>");
            return false;
        }
        Messages.sendInfo(sender, "<gray>Village:</gray> <yellow>" + cp.getVillageName() + "</yellow>");
        // The building levels are printed by string concatenation of whatever getBuildingLevels
        // returns, not formatted entry by entry.
        Messages.sendInfo(sender, "<gray>Buildings:</gray> " + cp.getBuildingLevels());
        return true;
    }
}
