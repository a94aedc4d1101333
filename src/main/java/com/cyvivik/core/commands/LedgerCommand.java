/*
 * Shows the sending player's transaction ledger as paginated chat lines. onCommand checks that the
 * sender is a player and that LedgerManager is enabled, parses a page number, then fetches that
 * page's entries and the page count from LedgerManager. It renders a header, one line per entry
 * with an optional source line, and a footer whose buttons rerun "/bal history <n>". The class
 * holds no state beyond two constants.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.messaging.Messages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to view transaction history (ledger)
 * Provides paginated display with click navigation
 */
public class LedgerCommand implements CommandExecutor {

    /**
     * Page size passed both to the entry fetch and to the page count, and used for running entry
     * numbers, so all three stay in step.
     */
    private static final int ENTRIES_PER_PAGE = 10;
    /**
     * The pattern has no year; displayEntry formats timestamps in the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd HH:mm");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            Messages.sendError(sender, "Only players can view transaction history.");
            return true;
        }

        UUID playerId = player.getUniqueId();

        if (!LedgerManager.isEnabled()) {
            Messages.sendError(player, "Transaction history is currently disabled.");
            return true;
        }

        // Parse page number
        int page = 1;
        // Zero or negative input is raised to 1, and non-numeric input reports an error but still
        // shows page 1; pages past the end are not capped here.
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                Messages.sendError(player, "Invalid page number. Using page 1.");
                page = 1;
            }
        }

        // Get entries
        List<LedgerEntry> entries = LedgerManager.get(playerId, page, ENTRIES_PER_PAGE);
        int totalPages = LedgerManager.getTotalPages(playerId, ENTRIES_PER_PAGE);

        // An empty result on page 1 means the player has no history; on a later page, for example
        // page 5 of 3, it means the page lies past the end.
        if (entries.isEmpty()) {
            if (page == 1) {
                Messages.sendInfo(player, Component.text("No transaction history found.", NamedTextColor.YELLOW));
            } else {
                Messages.sendError(player, "Page " + page + " is empty. Use page 1.");
            }
            return true;
        }

        // Display header
        displayHeader(player, page, totalPages);

        // Display entries
        for (int i = 0; i < entries.size(); i++) {
            LedgerEntry entry = entries.get(i);
            // Numbers run across pages: on page 3 the first entry is 1 + 0 + 2 * 10 = 21.
            displayEntry(player, entry, i + 1 + (page - 1) * ENTRIES_PER_PAGE);
        }

        // Display footer with navigation
        displayFooter(player, page, totalPages);

        return true;
    }

    private void displayHeader(Player player, int page, int totalPages) {
        Component header = Component.text()
                .append(Component.text("=== ", NamedTextColor.GOLD))
                .append(Component.text("Transaction History", NamedTextColor.AQUA, TextDecoration.BOLD))
                .append(Component.text(" ===", NamedTextColor.GOLD))
                .build();
        Messages.sendInfo(player, header);

        // The total shown is a separate LedgerManager.getSize call, not derived from totalPages.
        Component pageInfo = Component.text()
                .append(Component.text("Page ", NamedTextColor.GRAY))
                .append(Component.text(page + "/" + totalPages, NamedTextColor.WHITE))
                .append(Component.text(" (", NamedTextColor.GRAY))
                .append(Component.text(LedgerManager.getSize(player.getUniqueId()) + " total", NamedTextColor.WHITE))
                .append(Component.text(")", NamedTextColor.GRAY))
                .build();
        Messages.sendInfo(player, pageInfo);
    }

    private void displayEntry(Player player, LedgerEntry entry, int entryNumber) {
        String timestamp = DATE_FORMAT.format(
                Instant.ofEpochMilli(entry.getTimestamp()).atZone(ZoneId.systemDefault())
        );

        // Zero counts as a gain and gets "+". The sign is drawn separately from the absolute
        // value, so -250 renders as a red "-" followed by the formatted 250.
        boolean gain = entry.getAmount() >= 0;
        Component amountValue = MoneyFormatter.format(Math.abs(entry.getAmount()), entry.getCurrencyId());
        Component sign = gain ? Component.text("+", NamedTextColor.GREEN) : Component.text("-", NamedTextColor.RED);
        Component amountComponent = sign.append(Component.space()).append(amountValue);

        // Underscores become spaces before lowercasing, so "SHOP_PURCHASE" shows as "shop
        // purchase".
        String typeDisplay = entry.getType().replace("_", " ").toLowerCase();

        // %2d pads numbers 1 to 9 to width two so they line up with 10 and above.
        Component entryLine = Component.text()
                .append(Component.text(String.format("%2d", entryNumber) + ".", NamedTextColor.GRAY))
                .append(Component.space())
                .append(Component.text(timestamp, NamedTextColor.DARK_GRAY))
                .append(Component.text(" » ", NamedTextColor.GRAY))
                .append(amountComponent)
                .append(Component.space())
                .append(Component.text("(" + typeDisplay + ")", NamedTextColor.GRAY))
                .build();

        Messages.sendInfo(player, entryLine);

        // Show source if present
        if (!entry.getSource().equals("unknown") && !entry.getSource().isEmpty()) {
            Component sourceLine = Component.text()
                    .append(Component.text("    ", NamedTextColor.GRAY))
                    .append(Component.text("via ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(entry.getSource(), NamedTextColor.WHITE))
                    .build();
            Messages.sendInfo(player, sourceLine);
        }
    }

    /**
     * Both buttons are always shown. On page 1, Prev runs "/bal history 0", which onCommand raises
     * to page 1. On the last page, Next leads to the empty-page error.
     */
    private void displayFooter(Player player, int page, int totalPages) {
        // Display navigation buttons
        Component footer = Component.text()
                .append(Component.text()
                        .append(Component.text("[← Prev]", NamedTextColor.YELLOW))
                        .clickEvent(ClickEvent.runCommand("/bal history " + (page - 1)))
                        .hoverEvent(HoverEvent.showText(Component.text("Click for previous page")))
                        .build())
                .append(Component.space())
                .append(Component.text("|", NamedTextColor.GRAY))
                .append(Component.space())
                .append(Component.text()
                        .append(Component.text("[Next →]", NamedTextColor.YELLOW))
                        .clickEvent(ClickEvent.runCommand("/bal history " + (page + 1)))
                        .hoverEvent(HoverEvent.showText(Component.text("Click for next page")))
                        .build())
                .build();
        Messages.sendInfo(player, footer);

        // Tip
        Component tip = Component.text()
                .append(Component.text("(Click links to navigate pages)",
                        NamedTextColor.DARK_GRAY, TextDecoration.ITALIC))
                .build();
        Messages.sendInfo(player, tip);
    }
}
