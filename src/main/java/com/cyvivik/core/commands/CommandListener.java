package com.cyvivik.core.commands;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Event listener for command dispatching
 */
public class CommandListener implements CommandExecutor, TabCompleter {

    private final CommandManager commandManager;
    private final JavaPlugin plugin;

    public CommandListener(CommandManager commandManager, JavaPlugin plugin) {
        this.commandManager = commandManager;
        this.plugin = plugin;
    }

    /**
     * The command's registered name is used, not the alias typed, so the manager can look it up by
     * its own key.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Convert Bukkit command to our format
        String commandLine = command.getName();
        // Bukkit has already split the input on spaces; joining with one space gives the manager
        // the form it splits again.
        if (args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder(commandLine);
            for (String arg : args) {
                sb.append(" ").append(arg);
            }
            commandLine = sb.toString();
        }

        return commandManager.dispatchCommand(sender, commandLine);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Convert Bukkit command to our format
        String commandLine = command.getName();
        if (args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder(commandLine);
            for (String arg : args) {
                sb.append(" ").append(arg);
            }
            commandLine = sb.toString();
        }

        // A null result is passed back to Bukkit as it is.
        return commandManager.dispatchTabComplete(sender, commandLine);
    }

    /**
     * Register this listener as a Bukkit command handler
     * @param commandName The name of the Bukkit command to register for
     */
    public void registerBukkitCommand(String commandName) {
        // Any failure is logged and swallowed, so a bad command name never stops plugin startup.
        try {
            // Check if command is declared in plugin.yml
            if (plugin.getCommand(commandName) == null) {
                plugin.getLogger().warning("Command '" + commandName + "' is not registered in plugin.yml");
                return;
            }

            // Register as executor and tab completer
            plugin.getCommand(commandName).setExecutor(this);
            plugin.getCommand(commandName).setTabCompleter(this);

            if (CommandConfig.isLogCommands()) {
                plugin.getLogger().info("Registered Bukkit command listener for: " + commandName);
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to register Bukkit command listener for '" + commandName + "': " + e.getMessage());
        }
    }

    /**
     * Unregister this listener from a Bukkit command
     * @param commandName The name of the Bukkit command to unregister from
     */
    public void unregisterBukkitCommand(String commandName) {
        try {
            if (plugin.getCommand(commandName) != null) {
                // Clearing the executor and completer leaves the plugin.yml command declared but
                // with no handler.
                plugin.getCommand(commandName).setExecutor(null);
                plugin.getCommand(commandName).setTabCompleter(null);

                if (CommandConfig.isLogCommands()) {
                    plugin.getLogger().info("Unregistered Bukkit command listener for: " + commandName);
                }
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to unregister Bukkit command listener for '" + commandName + "': " + e.getMessage());
        }
    }
}
