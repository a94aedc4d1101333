/*
 * Wires the plugin's commands at startup: it initializes CommandConfig and CommandAPI, registers
 * the Brigadier tree, and binds executors for skills, channel, scoreboard and claim. It also turns
 * many short commands into bridges that re-dispatch a fixed command line as the same sender. Each
 * plugin.getCommand lookup is null-checked, so a command that the plugin does not declare is
 * silently skipped. The claim command depends on claims.enabled and on ClaimsManager.getInstance
 * succeeding, and falls back to a stub message otherwise. Shutdown stops only CommandAPI.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Subsystem wrapper for Commands system.
 */
public final class CommandsSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    
    public CommandsSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Per-thread set of bridge targets that are being forwarded; a target already in the set means
     * a forward has re-entered itself, and that nested call is refused instead of recursing.
     */
    private final ThreadLocal<java.util.Set<String>> bridgeForwardingGuard = ThreadLocal.withInitial(java.util.HashSet::new);

    /**
     * If the plugin declares bukkitCommandName, binds it to an executor that dispatches targetRoot
     * plus the caller's arguments, and to a tab completer that always returns an empty list.
     */
    private void wireBridgeCommand(String bukkitCommandName, String targetRoot) {
        com.cyvivik.core.RunestoneCore plugin = ctx.getPlugin();
        org.bukkit.command.PluginCommand cmd = plugin.getCommand(bukkitCommandName);
        if (cmd == null) {
            return;
        }
        // Trimmed and lower-cased with Locale.ROOT so guard keys match, e.g. " Claim Create "
        // becomes "claim create"; a null or blank target leaves an executor that does nothing and
        // returns true.
        final String normalizedTarget = targetRoot == null ? "" : targetRoot.trim().toLowerCase(java.util.Locale.ROOT);

        cmd.setTabCompleter((sender, command, alias, args) -> java.util.Collections.emptyList());
        cmd.setExecutor((sender, command, label, args) -> {
            if (sender == null || normalizedTarget.isEmpty()) {
                return true;
            }

            // Guard against a forward re-entering the same target on this thread
            java.util.Set<String> activeForwards = bridgeForwardingGuard.get();
            if (!activeForwards.add(normalizedTarget)) {
                sender.sendMessage("Unable to run that command right now. Please try again.");
                return true;
            }

            try {
                String joinedArgs = (args == null || args.length == 0) ? "" : String.join(" ", args);
                // Example: /ccr home with target "claim create" dispatches "claim create home";
                // with no arguments it dispatches "claim create", and null args count as none.
                String forwarded = joinedArgs.isEmpty() ? normalizedTarget : (normalizedTarget + " " + joinedArgs);
                boolean ok = org.bukkit.Bukkit.dispatchCommand(sender, forwarded);
                if (!ok) {
                    sender.sendMessage("That command is currently unavailable.");
                }
                // Every path returns true, so Bukkit never falls back to printing the bridge
                // command's usage text.
                return true;
            } catch (Throwable ignored) {
                sender.sendMessage("That command is currently unavailable.");
                return true;
            } finally {
                // Removing the target in finally keeps the guard correct after an exception; once
                // the set is empty the ThreadLocal entry is cleared so idle threads keep no
                // per-thread set.
                activeForwards.remove(normalizedTarget);
                if (activeForwards.isEmpty()) {
                    bridgeForwardingGuard.remove();
                }
            }
        });
    }
    
    @Override
    public void init() {
        com.cyvivik.core.RunestoneCore plugin = ctx.getPlugin();
        
        // Initialize command configuration and API
        com.cyvivik.core.commands.CommandConfig.initialize(plugin);
        com.cyvivik.core.commands.CommandAPI.initialize(plugin);
        
        // Register Brigadier command tree
        com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar.register(plugin);
        
        // Register commands
        if (plugin.getCommand("skills") != null) {
            // Skills gets no tab completer, while channel and scoreboard reuse one instance as
            // both executor and completer.
            plugin.getCommand("skills").setExecutor(new com.cyvivik.core.commands.SkillsCommand());
        }
        
        if (plugin.getCommand("channel") != null) {
            com.cyvivik.core.commands.ChannelCommand channelCommand = new com.cyvivik.core.commands.ChannelCommand();
            plugin.getCommand("channel").setExecutor(channelCommand);
            plugin.getCommand("channel").setTabCompleter(channelCommand);
        }

        if (plugin.getCommand("scoreboard") != null) {
            com.cyvivik.core.commands.ScoreboardCommand cmd = new com.cyvivik.core.commands.ScoreboardCommand();
            plugin.getCommand("scoreboard").setExecutor(cmd);
            plugin.getCommand("scoreboard").setTabCompleter(cmd);
        }

        // Scoreboard aliases: /sm /ss /sc
        // Route these through command dispatch by command name.
        wireBridgeCommand("sm", "scoreboard set main");
        wireBridgeCommand("ss", "scoreboard set skills");
        wireBridgeCommand("sc", "scoreboard set combat");
        
        // Claim command needs claims enabled and a ClaimsManager instance
        if (plugin.getCommand("claim") != null) {
            // With the flag off, a stub replies that claims are disabled; with it on,
            // ClaimsManager.getInstance is probed first, and if that or building ClaimCommand
            // throws, a stub with a retry message is installed instead.
            boolean claimsEnabled = CoreConfig.getBoolean("claims.enabled", false);
            if (!claimsEnabled) {
                plugin.getCommand("claim").setExecutor(new CommandExecutor() {
                    @Override
                    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                        sender.sendMessage("Claims are disabled");
                        return true;
                    }
                });
            } else {
                try {
                    // The result is discarded; this call only makes the claim wiring fail early,
                    // before ClaimCommand is created.
                    com.cyvivik.core.claims.ClaimsManager.getInstance();
                    com.cyvivik.core.commands.ClaimCommand cmd = new com.cyvivik.core.commands.ClaimCommand();
                    plugin.getCommand("claim").setExecutor(cmd);
                    plugin.getCommand("claim").setTabCompleter(cmd);
                } catch (Throwable t) {
                    plugin.getCommand("claim").setExecutor(new CommandExecutor() {
                        @Override
                        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                            sender.sendMessage("Claims are currently unavailable. Please try again later.");
                            return true;
                        }
                    });
                }
            }
        }

        // Shortcuts forwarded through command dispatch to their target commands.
        wireBridgeCommand("runestone", "runestone");
        // If dispatching a same-name target reaches this same bridge again on the thread, the
        // guard refuses the nested call and the sender gets the retry message.
        wireBridgeCommand("home", "home");
        wireBridgeCommand("sethome", "sethome");
        wireBridgeCommand("delhome", "delhome");
        wireBridgeCommand("oi", "o inv");

        // NPC shortcuts forwarding to /rnpc subcommands.
        wireBridgeCommand("rnb", "rnpc bind");
        wireBridgeCommand("rnd", "rnpc dialogue");
        wireBridgeCommand("rnq", "rnpc quest");
        wireBridgeCommand("rndb", "rnpc debug");
        wireBridgeCommand("rnm", "rnpc meta");
        wireBridgeCommand("rno", "rnpc open");

        // Weather and time shortcuts.
        wireBridgeCommand("wc", "weather clear");
        wireBridgeCommand("wr", "weather rain");
        wireBridgeCommand("wt", "weather thunder");
        wireBridgeCommand("td", "time set day");
        wireBridgeCommand("tn", "time set night");

        // Claims shortcut commands forwarding to /claim subcommands.
        wireBridgeCommand("ccr", "claim create");
        wireBridgeCommand("ccf", "claim confirm");
        wireBridgeCommand("cc", "claim cancel");
        wireBridgeCommand("ci", "claim info");
        wireBridgeCommand("cl", "claim list");
        wireBridgeCommand("ct", "claim trust");

        // Channel shortcuts forwarding to /channel subcommands.
        wireBridgeCommand("chg", "channel global");
        wireBridgeCommand("chl", "channel local");
        wireBridgeCommand("chp", "channel party");
        wireBridgeCommand("chs", "channel staff");

        // Daily rewards shortcuts forwarding to /daily subcommands.
        wireBridgeCommand("dc", "daily claim");
        wireBridgeCommand("ds", "daily status");

        // Miscellaneous utility shortcuts.
        wireBridgeCommand("rcr", "runestone reload");
        wireBridgeCommand("df", "devflat");
        wireBridgeCommand("pt", "playtime");

        // Further claim shortcuts.
        wireBridgeCommand("cf", "claim flag");
        wireBridgeCommand("cd", "claim delete");

        LogUtil.info("Initialized Commands subsystem");
    }
    
    @Override
    public void shutdown() {
        // Only CommandAPI is shut down; the executors set on plugin commands stay attached.
        com.cyvivik.core.commands.CommandAPI.shutdown();
        LogUtil.info("Shutdown Commands subsystem");
    }
    
    @Override
    public String getName() {
        return "Commands";
    }
}
