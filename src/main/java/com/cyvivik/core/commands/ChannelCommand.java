/*
 * Lets a player pick their chat channel. onCommand checks the base permission, parses the single
 * argument with ChatChannelManager.parse and stores the choice with ChatChannelManager.setChannel.
 * The staff channel also needs one of three staff permissions. Tab completion offers the same
 * channel names and hides staff from players who lack those permissions. Both paths share
 * hasStaffPermission, so they agree on who counts as staff.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.chat.ChatChannel;
import com.cyvivik.core.chat.ChatChannelManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command for switching between different chat channels.
 * Usage: /channel <global|local|party|staff>
 */
public class ChannelCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }

        // runestone.chat is required for every channel and is checked before the argument count,
        // so a player without it never sees the usage text.
        if (!player.hasPermission("runestone.chat")) {
            player.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§cUsage: /channel <global|local|staff|party>");
            return true;
        }

        ChatChannel channel = ChatChannelManager.parse(args[0]);
        if (channel == null) {
            player.sendMessage("§cUnknown channel. Use: global, local, staff, party");
            return true;
        }

        // The base permission alone is enough for the other three channels.
        if (channel == ChatChannel.STAFF && !hasStaffPermission(player)) {
            player.sendMessage("§cYou do not have permission to use staff chat.");
            return true;
        }

        ChatChannelManager.setChannel(player, channel);
        player.sendMessage("§7Chat channel set to " + formatChannel(channel) + "§7.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length != 1) {
            return completions;
        }

        String partial = args[0].toLowerCase();
        completions.add("global");
        completions.add("local");
        completions.add("party");
        // Non-player senders such as the console are always offered staff, since no permission
        // check applies to them.
        if (!(sender instanceof Player player) || hasStaffPermission(player)) {
            completions.add("staff");
        }

        // Prefix filter against the lowercased input, e.g. "s" leaves only "staff". The option
        // strings are already lowercase.
        completions.removeIf(option -> !option.startsWith(partial));
        return completions;
    }

    /**
     * Any one of the three permissions is enough.
     */
    private boolean hasStaffPermission(Player player) {
        return player.hasPermission("runestone.staffchat")
            || player.hasPermission("runestonecore.staffchat.use")
            || player.hasPermission("runestonecore.staffchat.see");
    }

    private String formatChannel(ChatChannel channel) {
        // Exhaustive switch expression over ChatChannel, so adding an enum constant stops this
        // compiling until the new constant is given a colour.
        return switch (channel) {
            case GLOBAL -> "§bGlobal";
            case LOCAL -> "§aLocal";
            case PARTY -> "§9Party";
            case STAFF -> "§dStaff";
        };
    }
}
