package com.cyvivik.core.commands;

import org.bukkit.command.CommandSender;

/**
 * What a Subcommand is run with; permission checks read its sender.
 */
public final class CommandContext {

    private final CommandSender sender;

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
