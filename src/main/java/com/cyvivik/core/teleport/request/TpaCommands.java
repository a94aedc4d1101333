/*
 * Static entry points for the request commands. Each one checks that the caller is a player and
 * that the feature is enabled in config; if not, it sends an error and returns false. The two
 * request commands also look up the named target among online players and reject self-targeting
 * before calling TpaManager.send with the request type. Accept, deny and cancel hand straight off
 * to TpaManager, while the toggle flips the caller's stored opt-in flag, which TpaManager reads
 * when deciding whether a target takes requests.
 */
package com.cyvivik.core.teleport.request;

import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TpaCommands {
    private TpaCommands() {}

    /**
     * Asks to move the caller to the target; false means a rejection here or inside
     * TpaManager.send.
     */
    public static boolean tpa(CommandSender sender, String targetName) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        // Needs the full name of an online player, with no prefix matching, so a partial or
        // offline name yields null and the not-found error.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found.</red>");
            return false;
        }
        if (target.equals(p)) {
            Messages.sendError(sender, "<red>You cannot target yourself.</red>");
            return false;
        }
        return TpaManager.send(p, target, TpaRequest.Type.TPA);
    }

    /**
     * Same checks as tpa, but the request asks the target to come to the caller.
     */
    public static boolean tpahere(CommandSender sender, String targetName) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found.</red>");
            return false;
        }
        if (target.equals(p)) {
            Messages.sendError(sender, "<red>You cannot target yourself.</red>");
            return false;
        }
        return TpaManager.send(p, target, TpaRequest.Type.TPAHERE);
    }

    /**
     * Acts on the newest request waiting for the caller; picking it, gating, cost and teleport all
     * happen in TpaManager.accept.
     */
    public static boolean tpaccept(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        return TpaManager.accept(p);
    }

    public static boolean tpdeny(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        return TpaManager.deny(p);
    }

    /**
     * Withdraws only the caller's newest outgoing request.
     */
    public static boolean tpacancel(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        return TpaManager.cancel(p);
    }

    public static boolean tptoggle(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!TpaConfig.isEnabled()) {
            Messages.sendError(sender, "<red>TPA is disabled.</red>");
            return false;
        }
        // Turning the flag off blocks new requests to this player unless the sender holds the
        // toggle-bypass permission; requests already queued are left alone.
        CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
        boolean next = !cp.isAllowTpa();
        cp.setAllowTpa(next);
        // The flag is already flipped, so next holds the new state: true sends the toggled-on
        // message.
        p.sendMessage(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage()
                .deserialize(next ? TpaConfig.msgToggledOn() : TpaConfig.msgToggledOff()));
        return true;
    }
}
