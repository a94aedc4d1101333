package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Chat control command: /chatcontrol [lock [reason]|unlock|clear|slow <seconds>|slowoff|reload].
 *
 * The handling is the /mod chatcontrol handler of ModerationCommand, so both commands behave the
 * same.
 */
public class ChatControlCommand implements CommandExecutor {

    private final ModerationCommand moderationCommand;

    public ChatControlCommand(RunestoneCore plugin) {
        this.moderationCommand = new ModerationCommand();
    }

    /**
     * The args are those after the command name, the same as /mod chatcontrol receives after its
     * subcommand word.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return moderationCommand.executeChatControl(sender, args);
    }
}
