package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main API for the RSV custom command system
 */
public class CommandAPI {
    
    /**
     * Both fields are set only by initialize; every public entry that touches them goes through
     * ensureInitialized first.
     */
    private static CommandManager commandManager;
    private static JavaPlugin plugin;

    /**
     * Initialize the command API
     * @param plugin The RunestoneCore plugin
     */
    public static void initialize(RunestoneCore plugin) {
        CommandAPI.plugin = plugin;
        // Calling initialize again replaces the manager without shutting down the old one, so
        // commands it registered stay in its map.
        commandManager = new CommandManager(plugin);
    }

    /**
     * Registers a command with the RSV custom command system.
     * @param command The BaseCommand instance to register.
     * @return True if registration was successful, false otherwise.
     */
    public static boolean registerCommand(BaseCommand command) {
        ensureInitialized();
        return commandManager.registerCommand(command);
    }

    /**
     * Registers a command with the RSV custom command system under the given name.
     * @param command The BaseCommand instance to register.
     * @param name The name of the command.
     * @return True if registration was successful, false otherwise.
     */
    public static boolean registerCommand(BaseCommand command, String name) {
        ensureInitialized();
        // The name is set before registration because the manager keys its map on
        // command.getName() in lower case.
        command.setName(name);
        return commandManager.registerCommand(command);
    }

    /**
     * Unregisters a command from the RSV custom command system.
     * @param name The name of the command to unregister.
     * @return True if unregistration was successful, false otherwise.
     */
    public static boolean unregisterCommand(String name) {
        ensureInitialized();
        return commandManager.unregisterCommand(name);
    }

    /**
     * Dispatches a command to the RSV custom command system.
     * @param sender The CommandSender who typed the command.
     * @param commandLine The full command input (e.g., "command arg1 arg2").
     * @return True if the command was handled, false otherwise.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        ensureInitialized();
        return commandManager.dispatchCommand(sender, commandLine);
    }

    /**
     * Dispatches a command to the RSV custom command system.
     * @param sender The CommandSender who typed the command.
     * @param command The base command (e.g., "command").
     * @param args The arguments for the command.
     * @return True if the command was handled, false otherwise.
     */
    public static boolean dispatchCommand(CommandSender sender, String command, String... args) {
        // Arguments are joined with single spaces, so an argument that itself contains a space is
        // split into two when the line is parsed again.
        StringBuilder sb = new StringBuilder(command);
        for (String arg : args) {
            sb.append(" ").append(arg);
        }
        // This overload calls ensureInitialized only through the line-based dispatch it delegates
        // to.
        return dispatchCommand(sender, sb.toString());
    }

    /**
     * Dispatches a command to the RSV custom command system for a player.
     * @param player The Player who typed the command.
     * @param commandLine The full command input (e.g., "command arg1 arg2").
     * @return True if the command was handled, false otherwise.
     */
    public static boolean dispatchCommand(Player player, String commandLine) {
        // The cast picks the CommandSender overload; without it this method would call itself
        // forever.
        return dispatchCommand((CommandSender) player, commandLine);
    }

    /**
     * Dispatches a command to the RSV custom command system for a player.
     * @param player The Player who typed the command.
     * @param command The base command (e.g., "command").
     * @param args The arguments for the command.
     * @return True if the command was handled, false otherwise.
     */
    public static boolean dispatchCommand(Player player, String command, String... args) {
        StringBuilder sb = new StringBuilder(command);
        for (String arg : args) {
            sb.append(" ").append(arg);
        }
        // Player overloads end up in the CommandSender path, so behaviour matches exactly for
        // players and other senders.
        return dispatchCommand(player, sb.toString());
    }

    /**
     * Gets tab completion suggestions for the given command and player.
     * @param sender The CommandSender who typed the command.
     * @param commandLine The full command input so far.
     * @return A list of suggested completions.
     */
    public static List<String> getTabCompletion(CommandSender sender, String commandLine) {
        ensureInitialized();
        // The manager returns null, not an empty list, for a blank line, an unknown command or a
        // completion error.
        return commandManager.dispatchTabComplete(sender, commandLine);
    }

    /**
     * Gets tab completion suggestions for the given command and player.
     * @param player The Player who typed the command.
     * @param commandLine The full command input so far.
     * @return A list of suggested completions.
     */
    public static List<String> getTabCompletion(Player player, String commandLine) {
        return getTabCompletion((CommandSender) player, commandLine);
    }

    /**
     * Gets a registered command by name.
     * @param name The name of the command.
     * @return The BaseCommand instance, or null if not found.
     */
    public static BaseCommand getCommand(String name) {
        ensureInitialized();
        return commandManager.getCommand(name);
    }

    /**
     * Checks if a command is registered in the RSV custom command system.
     * @param name The name of the command to check.
     * @return True if the command is registered, false otherwise.
     */
    public static boolean isCommandRegistered(String name) {
        ensureInitialized();
        return commandManager.isCommandRegistered(name);
    }

    /**
     * Gets the logger for the command system.
     * @return The logger instance.
     */
    public static Logger getLogger() {
        ensureInitialized();
        return plugin.getLogger();
    }

    /**
     * Gets the plugin instance.
     * @return The JavaPlugin instance.
     */
    public static JavaPlugin getPlugin() {
        ensureInitialized();
        return plugin;
    }

    /**
     * Gets the command manager instance.
     * @return The CommandManager instance.
     */
    public static CommandManager getCommandManager() {
        ensureInitialized();
        return commandManager;
    }

    /**
     * Utility method to check if a sender has a specific permission.
     * @param sender The CommandSender to check.
     * @param permission The permission to check.
     * @return True if the sender has the permission, false otherwise.
     */
    public static boolean hasPermission(CommandSender sender, String permission) {
        // A null or empty permission counts as granted for any sender; only a non-empty node is
        // checked against the sender.
        if (permission == null || permission.isEmpty()) {
            return true; // No permission required
        }
        return sender.hasPermission(permission);
    }

    /**
     * Utility method to check if a player has a specific permission.
     * @param player The Player to check.
     * @param permission The permission to check.
     * @return True if the player has the permission, false otherwise.
     */
    public static boolean hasPermission(Player player, String permission) {
        return hasPermission((CommandSender) player, permission);
    }

    /**
     * Utility method to check whether the sender is a player.
     * @param sender The CommandSender to check.
     * @return True if the sender is a Player, false otherwise.
     */
    public static boolean isPlayer(CommandSender sender) {
        return sender instanceof Player;
    }

    /**
     * Utility method to cast CommandSender to Player safely.
     * @param sender The CommandSender to cast.
     * @return The Player instance, or null if not a player.
     */
    public static Player getPlayer(CommandSender sender) {
        // Returns null for console and other non-player senders, so callers must null-check before
        // using the result.
        return isPlayer(sender) ? (Player) sender : null;
    }

    /**
     * Utility method to send a formatted message.
     * @param sender The CommandSender instance to send the message to.
     * @param message The message to send.
     */
    public static void sendMessage(CommandSender sender, String message) {
        // A null sender or a null or empty message is dropped without error, which also covers the
        // wrappers below.
        if (sender != null && message != null && !message.isEmpty()) {
            sender.sendMessage(message);
        }
    }

    /**
     * Utility method to send a formatted message.
     * @param player The Player instance to send the message to.
     * @param message The message to send.
     */
    public static void sendMessage(Player player, String message) {
        sendMessage((CommandSender) player, message);
    }

    /**
     * Utility method to send an error message.
     * @param sender The CommandSender instance to send the message to.
     * @param message The error message to send.
     */
    public static void sendError(CommandSender sender, String message) {
        // The colour code is put in front of the text, so the sender sees it in colour.
        sendMessage(sender, "§c" + message);
    }

    /**
     * Utility method to send an error message.
     * @param player The Player instance to send the message to.
     * @param message The error message to send.
     */
    public static void sendError(Player player, String message) {
        sendError((CommandSender) player, message);
    }

    /**
     * Utility method to send a success message.
     * @param sender The CommandSender instance to send the message to.
     * @param message The success message to send.
     */
    public static void sendSuccess(CommandSender sender, String message) {
        sendMessage(sender, "§a" + message);
    }

    /**
     * Utility method to send a success message.
     * @param player The Player instance to send the message to.
     * @param message The success message to send.
     */
    public static void sendSuccess(Player player, String message) {
        sendSuccess((CommandSender) player, message);
    }

    /**
     * Utility method to send a warning message.
     * @param sender The CommandSender instance to send the message to.
     * @param message The warning message to send.
     */
    public static void sendWarning(CommandSender sender, String message) {
        sendMessage(sender, "§e" + message);
    }

    /**
     * Utility method to send a warning message.
     * @param player The Player instance to send the message to.
     * @param message The warning message to send.
     */
    public static void sendWarning(Player player, String message) {
        sendWarning((CommandSender) player, message);
    }

    /**
     * Shutdown the command system
     */
    public static void shutdown() {
        // Shutdown is allowed before initialize and then does nothing; the fields are not cleared,
        // so later calls still pass ensureInitialized.
        if (commandManager != null) {
            commandManager.shutdown();
        }
    }

    private static void ensureInitialized() {
        // Fails fast with an exception instead of letting a null manager or plugin cause a
        // NullPointerException deeper in.
        if (commandManager == null || plugin == null) {
            throw new IllegalStateException("CommandAPI has not been initialized. Call CommandAPI.initialize(plugin) first.");
        }
    }
}
