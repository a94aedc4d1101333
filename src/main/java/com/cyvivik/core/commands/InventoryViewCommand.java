package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import org.bukkit.command.CommandSender;

/**
 * Inventory view command: /invsee <player> opens the target's inventory for the sending player.
 *
 * The handling is the /mod invsee handler of ModerationCommand.
 */
public class InventoryViewCommand {

    private final ModerationCommand moderationCommand;

    public InventoryViewCommand(RunestoneCore plugin) {
        this.moderationCommand = new ModerationCommand();
    }

    /**
     * Executes the inventory view command. args[0] is the target.
     */
    public boolean execute(CommandSender sender, String[] args) {
        // args is passed on unchanged, so args[0] must already be the target name, just as the
        // /mod invsee handler expects.
        return moderationCommand.executeInvSee(sender, args);
    }
}
