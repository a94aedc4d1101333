/*
 * Handles the world rules reload command. It checks the reload permission and rejects any
 * arguments. It then times WorldRuleManager.reload and reports the elapsed milliseconds and the
 * region count back to the sender.
 */
package com.cyvivik.core.worldrules;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Command to reload the world rules configuration
 * Usage: /worldrulereload
 * Permission: runestonecore.worldrules.reload
 */
public class WorldRuleReloadCommand implements CommandExecutor {

    private final WorldRuleManager ruleManager;

    public WorldRuleReloadCommand(WorldRuleManager ruleManager) {
        this.ruleManager = ruleManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("runestonecore.worldrules.reload")) {
            Messages.send(sender, "<red>You don't have permission to reload world rules.");
            // Returning true in every branch stops Bukkit from also printing the command's usage
            // text.
            return true;
        }

        // Check arguments
        if (args.length > 0) {
            Messages.send(sender, "<yellow>Usage: /worldrulereload");
            Messages.send(sender, "<white>This command reloads the World Rules configuration.");
            return true;
        }

        try {
            Messages.send(sender, "<yellow>Reloading World Rules configuration...");

            // Reload the configuration
            long startTime = System.currentTimeMillis();
            // reload catches its own worldrules.yml file errors, so the catch below only sees
            // exceptions from the config and region reload steps.
            ruleManager.reload();
            long endTime = System.currentTimeMillis();

            Messages.send(sender, "<green>World Rules configuration reloaded successfully! (took " + (endTime - startTime) + "ms)");

            // Show some basic info about the reloaded config
            if (ruleManager.isInitialized()) {
                // init sets the region manager together with the initialized flag, so after init
                // it is present whenever this branch runs.
                Messages.send(sender, "<gray>Status: <green>Active <gray>| " +
                    "Regions: <green>" + ruleManager.getRegionManager().getRegionCount());
            } else {
                Messages.send(sender, "<gray>Status: <red>Inactive");
            }

        } catch (Exception e) {
            Messages.send(sender, "<red>Failed to reload World Rules configuration!");
            Messages.send(sender, "<red>Error: " + e.getMessage());

            // Log the full error when the sender is an admin
            if (sender.hasPermission("runestonecore.admin")) {
                // Only admin senders cause the full exception to be logged; everyone else sees
                // just its message.
                LogUtil.error("Failed to reload World Rules configuration", e);
            }
        }

        return true;
    }
}
