package com.cyvivik.core.commands;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Base class for commands registered directly in the server CommandMap through CommandManager /
 * CommandAPI (no plugin.yml entry needed).
 * Subclasses implement execute(sender, label, args) and may override onTabComplete.
 */
public abstract class BaseCommand extends Command implements TabCompleter {

    protected BaseCommand(String name) {
        super(name);
    }

    /**
     * No suggestions by default.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
