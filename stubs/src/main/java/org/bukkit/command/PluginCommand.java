// Stand-in: Bukkit PluginCommand (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml; runs its executor, or answers the usage when it returns false. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String description, String usage, List<String> aliases) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException here instead of messaging the sender and returning
        // false.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': the plugin is disabled.");
            return false;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Bukkit falls back to the owning plugin when no executor is set, while this stub returns
        // false without printing the usage.
        if (executor == null) {
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer != null) {
            List<String> out = completer.onTabComplete(sender, this, alias, args);
            return out == null ? new ArrayList<>() : out;
        }
        if (executor instanceof TabCompleter tc) {
            List<String> out = tc.onTabComplete(sender, this, alias, args);
            return out == null ? new ArrayList<>() : out;
        }
        return new ArrayList<>();
    }
}
