/*
 * Builds a balance leaderboard from the player-data cache, counting only players who are online
 * and hold a positive balance. It sorts them by balance from highest to lowest and shows one page
 * of ten entries. Each line runs /balance for that player when clicked. The page argument is
 * clamped into the valid range, and a footer points to the next page or marks the last one.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to display the top players with the highest balance.
 * Usage: /baltop [page]
 */
public class BalTopCommand implements CommandExecutor {

    /**
     * One constant drives both the page count and the slice bounds, so changing it keeps the two
     * consistent.
     */
    private static final int ENTRIES_PER_PAGE = 10;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // Parse page number
        int page = 1;
        // Page numbers below 1 are raised to 1 rather than rejected, while non-numeric input ends
        // the command with an error.
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                Messages.sendError(sender, "Invalid page number: " + args[0]);
                return true;
            }
        }

        // Get all cached players
        Map<UUID, CorePlayer> cachedPlayers = PlayerDataManager.getAllCachedPlayers();
        
        // Create list of (playerName, balance) pairs for online players with a positive balance
        List<PlayerBalanceEntry> balances = new ArrayList<>();
        // A cached entry is skipped when Bukkit.getPlayer returns null for its UUID, i.e. the
        // player is offline, so cached but offline players never appear.
        for (CorePlayer corePlayer : cachedPlayers.values()) {
            // Try to get Bukkit player for name
            Player player = Bukkit.getPlayer(corePlayer.getUuid());
            if (player != null && corePlayer.getBalance() > 0) {
                balances.add(new PlayerBalanceEntry(player.getName(), corePlayer.getBalance()));
            }
        }

        // Returning here guarantees at least one entry, so totalPages below is at least 1 and the
        // clamp can never push the page to 0.
        if (balances.isEmpty()) {
            Messages.sendInfo(sender, "No online players with balances found.");
            return true;
        }

        // Sort by balance descending
        balances.sort((a, b) -> Double.compare(b.balance, a.balance));

        // Calculate pagination
        int totalPages = (int) Math.ceil(balances.size() / (double) ENTRIES_PER_PAGE);
        // Too-large pages show the last page instead of an empty one; e.g. 23 entries give
        // ceil(2.3) = 3 pages, and page 9 becomes page 3.
        if (page > totalPages) page = totalPages;

        // For page 3 of 23 entries, startIndex = 20 and endIndex = min(30, 23) = 23, so the last
        // three entries are shown.
        int startIndex = (page - 1) * ENTRIES_PER_PAGE;
        int endIndex = Math.min(startIndex + ENTRIES_PER_PAGE, balances.size());

        // Send header
        Component header = Component.text()
                .append(Component.text("=== Balance Leaderboard ===", NamedTextColor.GOLD)
                        .decorate(TextDecoration.BOLD))
                .append(Component.text(" (Page " + page + "/" + totalPages + ")", NamedTextColor.GRAY))
                .build();
        Messages.sendInfo(sender, header);

        // Send entries
        for (int i = startIndex; i < endIndex; i++) {
            PlayerBalanceEntry entry = balances.get(i);
            // The rank is the position in the whole sorted list, not within the page, so the first
            // line of page 2 shows rank 11.
            int rank = i + 1;

            // Format: "<rank>. PlayerName - <balance>"
            Component rankComponent = Component.text(rank + ".", NamedTextColor.YELLOW);
            Component nameComponent = Component.text(entry.playerName, NamedTextColor.WHITE);
            Component balanceComponent = MoneyFormatter.format(entry.balance);

            Component entryLine = Component.text()
                    .append(rankComponent)
                    .append(Component.text(" "))
                    .append(nameComponent)
                    .append(Component.text(" - "))
                    .append(balanceComponent)
                    .build();

            // Add clickable component to send /balance <playerName>
            Component clickableEntry = entryLine.clickEvent(
                ClickEvent.runCommand("/balance " + entry.playerName)
            );

            // The entry is sent with sender.sendMessage directly rather than through Messages,
            // unlike the header and footer.
            sender.sendMessage(clickableEntry);
        }

        // Footer
        if (totalPages > 1) {
            // The footer appears only when there is more than one page.
            if (page < totalPages) {
                Component nextPage = Component.text()
                        .append(Component.text("Use /baltop "))
                        .append(Component.text((page + 1), NamedTextColor.GREEN))
                        .append(Component.text(" for next page", NamedTextColor.GRAY))
                        .build();
                Messages.sendInfo(sender, nextPage);
            } else {
                Component lastPage = Component.text()
                        .append(Component.text("You're on the last page", NamedTextColor.GREEN))
                        .build();
                Messages.sendInfo(sender, lastPage);
            }
        }

        return true;
    }

    /**
     * Helper class to store player balance entries.
     */
    private static class PlayerBalanceEntry {
        /**
         * Holds the display name captured at build time, so the click command uses the name the
         * player had when the leaderboard was built.
         */
        final String playerName;
        final double balance;

        PlayerBalanceEntry(String playerName, double balance) {
            this.playerName = playerName;
            this.balance = balance;
        }
    }
}
