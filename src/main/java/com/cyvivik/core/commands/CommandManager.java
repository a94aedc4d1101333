package com.cyvivik.core.commands;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.ColorUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manager for registering and handling custom commands
 */
public class CommandManager {

    /**
     * Commands are registered both in the server CommandMap and in this map, keyed by lower-case
     * name.
     */
    private final JavaPlugin plugin;
    private final Logger logger;
    private final Map<String, BaseCommand> commands;
    private CommandMap commandMap;

    /**
     * Creates a new command manager
     * @param plugin The plugin instance
     */
    public CommandManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.commands = new HashMap<>();
        // The CommandMap is found once at construction; if that fails every later registerCommand
        // returns false.
        this.commandMap = getCommandMap();
    }

    /**
     * Registers a command
     * @param command The command to register
     * @return True if registration was successful
     */
    public boolean registerCommand(BaseCommand command) {
        if (commandMap == null) {
            logger.severe("Failed to register command '" + command.getName() + "': CommandMap not available");
            return false;
        }

        try {
            // The plugin name is the fallback prefix, so the command is also reachable as
            // plugin:name.
            commandMap.register(plugin.getName(), command);
            // This put happens only after the server accepted the command, so a thrown register
            // leaves the map untouched.
            commands.put(command.getName().toLowerCase(), command);

            if (CommandConfig.isLogCommands()) {
                logger.info("Registered command: " + command.getName());
            }

            return true;
        } catch (Exception e) {
            logger.severe("Failed to register command '" + command.getName() + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * Unregisters a command
     * @param name The command name
     * @return True if unregistration was successful
     */
    public boolean unregisterCommand(String name) {
        // The entry is removed before unregistering from the server, so a failed unregister still
        // drops it from this map.
        BaseCommand command = commands.remove(name.toLowerCase());
        if (command == null) {
            return false;
        }

        try {
            removeKnownCommand(command);
            command.unregister(commandMap);
            if (CommandConfig.isLogCommands()) {
                logger.info("Unregistered command: " + name);
            }
            return true;
        } catch (Exception e) {
            logger.severe("Failed to unregister command '" + name + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * Dispatches a command to the appropriate handler
     * @param sender The command sender
     * @param commandLine The full command line (command + args)
     * @return True if the command was handled
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandLine == null || commandLine.trim().isEmpty()) {
            return false;
        }

        // Only the first space splits name from arguments; with "Cmd a b" the name is "cmd" and
        // args are ["a", "b"].
        String[] parts = commandLine.split(" ", 2);
        String commandName = parts[0].toLowerCase();
        String argsLine = parts.length > 1 ? parts[1] : "";
        // Splitting on one space keeps empty strings between double spaces, so "a  b" yields ["a",
        // "", "b"].
        String[] args = argsLine.isEmpty() ? new String[0] : argsLine.split(" ");

        BaseCommand command = commands.get(commandName);
        if (command == null) {
            // Unknown commands get a message and return false.
            sender.sendMessage(ColorUtil.format(CommandConfig.getUnknownCommandMessage()));
            return false;
        }

        // Check permission
        if (!command.testPermission(sender)) {
            sender.sendMessage(ColorUtil.format(CommandConfig.getNoPermissionMessage()));
            // A denied permission returns true so Bukkit does not also print the command's usage.
            return true;
        }

        try {
            // The lower-cased name is passed as the label, not the text the user typed.
            boolean result = command.execute(sender, commandName, args);

            if (CommandConfig.isLogCommands()) {
                logger.info(sender.getName() + " executed command: " + commandLine);
            }

            return result;
        } catch (Exception e) {
            logger.severe("Error executing command '" + commandLine + "' for " + sender.getName() + ": " + e.getMessage());
            LogUtil.error("Error executing command '" + commandLine + "' for " + sender.getName(), e);
            sender.sendMessage(ColorUtil.format("<red>An error occurred while executing the command.</red>"));
            // Errors are logged twice, to the plugin logger and through LogUtil with the stack
            // trace, and reported as handled.
            return true;
        }
    }

    /**
     * Dispatches tab completion to the appropriate handler
     * @param sender The command sender
     * @param commandLine The full command line so far
     * @return List of tab completion suggestions
     */
    public List<String> dispatchTabComplete(CommandSender sender, String commandLine) {
        if (commandLine == null || commandLine.trim().isEmpty()) {
            // Null here, unlike an empty list, lets Bukkit fall back to its own default
            // completion.
            return null;
        }

        String[] parts = commandLine.split(" ", 2);
        String commandName = parts[0].toLowerCase();
        String argsLine = parts.length > 1 ? parts[1] : "";
        String[] args = parts.length > 1 ? argsLine.split(" ", -1) : new String[0];

        BaseCommand command = commands.get(commandName);
        if (command == null) {
            return null;
        }

        try {
            return command.onTabComplete(sender, command, commandName, args);
        } catch (Exception e) {
            logger.severe("Error in tab completion for command '" + commandLine + "': " + e.getMessage());
            LogUtil.error("Error in tab completion for command '" + commandLine + "'", e);
            return null;
        }
    }

    /**
     * Gets a command by name
     * @param name The command name
     * @return The command, or null if not found
     */
    public BaseCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Checks if a command is registered
     * @param name The command name
     * @return True if the command is registered
     */
    public boolean isCommandRegistered(String name) {
        return commands.containsKey(name.toLowerCase());
    }

    /**
     * Gets the number of registered commands
     * @return The number of commands
     */
    public int getCommandCount() {
        return commands.size();
    }

    /**
     * Gets all registered commands
     * @return Map of command names to command objects
     */
    public Map<String, BaseCommand> getCommands() {
        // A copy is returned so callers cannot change the registry.
        return new HashMap<>(commands);
    }

    /**
     * Extracts the command map using reflection
     * @return The command map, or null if not available
     */
    private CommandMap getCommandMap() {
        try {
            // Get the server
            Object server = Bukkit.getServer();

            // Get the SimpleCommandMap
            Field commandMapField = server.getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);

            return (CommandMap) commandMapField.get(server);
        } catch (Exception e) {
            logger.severe("Failed to get CommandMap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes every server entry (name, aliases, prefixed forms) that points at the command
     * @param command The command to remove
     */
    private void removeKnownCommand(BaseCommand command) {
        commandMap.getKnownCommands().values().removeIf(c -> c == command);
    }

    /**
     * Shutdown the command manager
     */
    public void shutdown() {
        // Iterate over a copy, since unregisterCommand removes entries from the map
        for (String commandName : new ArrayList<>(commands.keySet())) {
            // Shutdown goes through unregisterCommand, so each command is also removed from the
            // server CommandMap.
            unregisterCommand(commandName);
        }
        // Entries whose unregister failed are already gone from the map, so this clear is only a
        // safety net.
        commands.clear();
    }
}
