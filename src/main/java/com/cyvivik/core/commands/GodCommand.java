package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import org.bukkit.command.CommandSender;

/**
 * God mode command: /god toggles god mode for the sender, /god <player> [nofly] for another
 * player.
 *
 * The handling is the /mod god handler of ModerationCommand.
 */
public class GodCommand {

    private final ModerationCommand moderationCommand;

    public GodCommand(RunestoneCore plugin) {
        this.moderationCommand = new ModerationCommand();
    }

    /**
     * Executes the god mode command.
     */
    public boolean execute(CommandSender sender, String[] args) {
        return moderationCommand.executeGod(sender, args);
    }
}
