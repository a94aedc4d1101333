package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import org.bukkit.command.CommandSender;

/**
 * Freeze command for moderation: /freeze <player> [reason].
 *
 * The handling is the /mod freeze handler of ModerationCommand; UnfreezeCommand is its
 * counterpart.
 */
public class FreezeCommand {

    private final ModerationCommand moderationCommand;

    public FreezeCommand(RunestoneCore plugin) {
        this.moderationCommand = new ModerationCommand();
    }

    /**
     * Executes the freeze command. args[0] is the target and any further words form the reason.
     */
    public boolean execute(CommandSender sender, String[] args) {
        return moderationCommand.executeFreeze(sender, args);
    }
}
