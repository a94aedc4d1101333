/*
 * Reports playtime for the sender or for a named player, adding the current session's elapsed time
 * for anyone online. Online targets are read straight from PlayerDataManager.get. Offline targets
 * are loaded through PlayerDataManager.load and answered from a scheduler task once the future
 * completes. Both paths format the total with formatDuration.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Playtime command: /playtime
 * - /playtime -> shows your playtime
 * - /playtime <player> -> shows another player's playtime (online or offline)
 */
public class PlaytimeCommand implements CommandExecutor, TabCompleter {
    private static final String PERM_USE = "runestonecore.playtime.use";
    private static final String PERM_OTHERS = "runestonecore.playtime.others";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument, senders view their own time, which needs a Player and the use node;
        // console has to name a target.
        if (args.length == 0) {
            // Self view
            if (!(sender instanceof Player)) {
                Messages.sendError(sender, "Usage: /playtime <player>");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission(PERM_USE)) {
                Messages.sendError(player, "You don't have permission to use this command");
                return true;
            }
            long totalMs = getLivePlaytime(player.getUniqueId(), true);
            Messages.sendInfo(player, "Your playtime: " + formatDuration(totalMs));
            return true;
        }

        // Other player view
        if (!sender.hasPermission(PERM_OTHERS)) {
            Messages.sendError(sender, "You don't have permission to view other players' playtime");
            return true;
        }

        // Viewing others needs only the others node, so console can use this path.
        String targetName = args[0];
        // Online targets use cached data plus the live session; anyone else falls through to an
        // offline load.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            long totalMs = getLivePlaytime(online.getUniqueId(), true);
            Messages.sendInfo(sender, online.getName() + "'s playtime: " + formatDuration(totalMs));
            return true;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
        // Filters out names the server has never seen, since Bukkit.getOfflinePlayer(String)
        // returns an object for any name.
        if (!offline.hasPlayedBefore() && !offline.isOnline()) {
            Messages.sendError(sender, "Player not found: " + targetName);
            return true;
        }

        // Load offline player data, then reply on the main thread
        UUID uuid = offline.getUniqueId();
        CompletableFuture<CorePlayer> loadFuture = PlayerDataManager.load(uuid);
        RunestoneCore plugin = RunestoneCore.getInstance();
        // whenComplete sees both an exception and a null result, so either case is reported as a
        // load failure.
        loadFuture.whenComplete((core, throwable) -> {
            Runnable task = () -> {
                if (throwable != null || core == null) {
                    Messages.sendError(sender, "Failed to load data for: " + targetName);
                    return;
                }
                // Offline data gets no live delta; the stored total is shown as it is.
                long totalMs = core.getPlaytime();
                String name = offline.getName() != null ? offline.getName() : targetName;
                Messages.sendInfo(sender, name + "'s playtime: " + formatDuration(totalMs));
            };
            if (plugin != null) {
                Bukkit.getScheduler().runTask(plugin, task);
            } else {
                task.run();
            }
        });

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Suggests every online name, the sender's included, but only to senders allowed to view
        // others.
        if (args.length == 1 && sender.hasPermission(PERM_OTHERS)) {
            String partial = args[0].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                String name = p.getName();
                if (name.toLowerCase().startsWith(partial)) {
                    completions.add(name);
                }
            }
        }
        return completions;
    }

    /**
     * Example: a stored 3,600,000 ms and a lastJoin ten minutes ago give 3,600,000 + 600,000 =
     * 4,200,000 ms. The delta is floored at 0 if lastJoin is later than the current clock. Both
     * callers pass true.
     */
    private static long getLivePlaytime(UUID playerId, boolean includeLiveIfOnline) {
        CorePlayer core = PlayerDataManager.get(playerId);
        long base = core.getPlaytime();
        if (!includeLiveIfOnline) {
            return base;
        }
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && p.isOnline()) {
            long now = System.currentTimeMillis();
            long delta = Math.max(0L, now - core.getLastJoin());
            return base + delta;
        }
        return base;
    }

    /**
     * Seconds are dropped once the total reaches a minute: 90,061,000 ms becomes 90,061 s and "1d
     * 1h 01m", 3,599,000 ms becomes "59m", 45,000 ms becomes "45s", and negatives become "0s".
     */
    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        if (totalSeconds < 60) {
            return totalSeconds + "s";
        }
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        if (days > 0) {
            return String.format("%dd %dh %02dm", days, hours, minutes);
        }
        if (hours > 0) {
            return String.format("%dh %02dm", hours, minutes);
        }
        return String.format("%dm", minutes);
    }
}
