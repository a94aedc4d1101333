package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.UnknownNullability;

/**
 * Configuration for the command system
 */
public class CommandConfig {

    /**
     * These defaults apply until initialize loads config and stay in force when the commands
     * section is missing.
     */
    private static String unknownCommandMessage = "<red>Unknown command.</red>";
    private static String noPermissionMessage = "<red>You do not have permission.</red>";
    private static boolean logCommands = true;

    /**
     * The plugin must not be null; its logger and config are used without a check.
     */
    public static void initialize(@UnknownNullability RunestoneCore plugin) {
        Logger logger = plugin.getLogger();
        // Load configuration values from plugin config if available
        ConfigurationSection commandsSection = plugin.getConfig().getConfigurationSection("commands");
        if (commandsSection != null) {
            // Each key falls back to the same default as its field when absent from the section.
            unknownCommandMessage = commandsSection.getString("unknown_command", "<red>Unknown command.</red>");
            noPermissionMessage = commandsSection.getString("no_permission", "<red>You do not have permission.</red>");
            logCommands = commandsSection.getBoolean("log_commands", true);

            // The success message is logged only when logging is on, using the freshly loaded
            // value.
            if (logCommands) {
                logger.info("Command system configuration loaded successfully");
            }
        } else {
            // When the section is missing, values set earlier by setters or an earlier load are
            // kept, not reset to defaults.
            logger.warning("Commands configuration section not found in config.yml, using defaults");
        }
    }

    /**
     * Get the unknown command message
     * @return The message to display for unknown commands
     */
    public static String getUnknownCommandMessage() {
        return unknownCommandMessage;
    }

    /**
     * Set the unknown command message
     * @param unknownCommandMessage The new unknown command message
     */
    public static void setUnknownCommandMessage(String unknownCommandMessage) {
        CommandConfig.unknownCommandMessage = unknownCommandMessage;
    }

    /**
     * Get the no permission message
     * @return The message to display for permission denied
     */
    public static String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    /**
     * Set the no permission message
     * @param noPermissionMessage The new no permission message
     */
    public static void setNoPermissionMessage(String noPermissionMessage) {
        CommandConfig.noPermissionMessage = noPermissionMessage;
    }

    /**
     * Check if command logging is enabled
     * @return True if commands should be logged
     */
    public static boolean isLogCommands() {
        return logCommands;
    }

    /**
     * Set whether commands should be logged
     * @param logCommands True to enable command logging
     */
    public static void setLogCommands(boolean logCommands) {
        CommandConfig.logCommands = logCommands;
    }

    /**
     * Reloads the configuration
     * @param plugin Your plugin instance
     */
    public static void reload(RunestoneCore plugin) {
        plugin.reloadConfig();
        // The config is reloaded from disk first so initialize reads the new file, not the cached
        // copy.
        initialize(plugin);
    }
}
