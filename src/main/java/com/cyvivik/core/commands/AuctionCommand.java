/*
 * Handles the player-only auction house command: every call first passes a player check, a
 * permission check, the auction.enabled config flag and a null-or-uninitialized check on the
 * AuctionManager singleton, then dispatches on the first argument. With no argument, or with
 * browse, it opens the main GUI. The sell subcommand is rewritten into list arguments, and list,
 * buy and cancel parse their input before calling AuctionManager methods that return futures. Each
 * future's result is handed back to the server's main thread through the Bukkit scheduler before
 * the player is messaged. Tab completion draws suggestions from fixed lists, the manager's
 * listings and the currency registry.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.auction.AuctionManager;
import com.cyvivik.core.auction.gui.AuctionMainMenu;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Main auction command for Auction House.
 * Opens the main AH GUI or shows help.
 */
public class AuctionCommand implements CommandExecutor, TabCompleter {

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * all feedback, including errors, goes through Messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Must be a player
        if (!(sender instanceof Player player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }

        // Check permission
        if (!player.hasPermission("runestonecore.economy")) {
            Messages.sendError(player, "You do not have permission to use auction commands");
            return true;
        }

        // Feature gate: ensure auction system is enabled in config
        if (!CoreConfig.getBoolean("auction.enabled", true)) {
            Messages.sendError(player, "Auction house is currently disabled.");
            return true;
        }

        // Check if auction system is available
        AuctionManager auctionManager = AuctionManager.getInstance();
        if (auctionManager == null) {
            Messages.sendError(player, "Auction system is not available");
            return true;
        }

        if (!auctionManager.isInitialized()) {
            Messages.sendError(player, "Auction system is not available");
            return true;
        }

        // No arguments - open main menu
        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }

        // Matching is case-insensitive, so "/ah SELL 5" runs the sell branch; search and filter
        // only reply with an info line, and any unknown word falls through to the help text.
        switch (args[0].toLowerCase()) {
            case "list" -> handleListCommand(player, args);
            case "sell" -> handleSellCommand(player, args);
            case "browse" -> openMainMenu(player);
            case "buy" -> handleBuyCommand(player, args);
            case "cancel" -> handleCancelCommand(player, args);
            case "search" -> Messages.sendInfo(player, "Search feature coming soon!");
            case "filter" -> Messages.sendInfo(player, "Filter feature coming soon!");
            default -> sendHelp(player);
        }

        return true;
    }

    /**
     * Open the main Auction House GUI.
     */
    private void openMainMenu(Player player) {
        // A new menu object is built for each invocation, bound to the calling player.
        AuctionMainMenu menu = new AuctionMainMenu(player);
        menu.open();
    }

    private void handleSellCommand(Player player, String[] args) {
        // The price is required here because the rewritten array must carry at least a price for
        // handleListCommand's own length check.
        if (args.length < 2) {
            Messages.sendError(player, "Usage: /ah sell <price> [currency]");
            return;
        }
        String[] rewritten;
        if (args.length >= 3) {
            // Anything past the currency is dropped: "sell 50 gold extra" becomes {"list", "50",
            // "gold"}, so list sees the same layout it would from "/ah list".
            rewritten = new String[]{"list", args[1], args[2]};
        } else {
            rewritten = new String[]{"list", args[1]};
        }
        handleListCommand(player, rewritten);
    }

    /**
     * Handle /ah list <price> [currency]
     */
    private void handleListCommand(Player player, String[] args) {
        // args[0] is the subcommand word and is never read; the price is always at index 1 and the
        // optional currency at index 2.
        if (args.length < 2) {
            Messages.sendError(player, "Usage: /ah list <price> [currency]");
            return;
        }

        // Get item in hand
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand yields an air-type stack, so the isAir test is what rejects an empty
        // hand.
        if (item == null || item.getType().isAir()) {
            Messages.sendError(player, "You must hold an item to list");
            return;
        }

        // Parse price
        double price;
        try {
            // Double.parseDouble also accepts forms like "1e3" (1000) and "NaN" or "Infinity"; the
            // latter two pass parsing but fail the isFinite test, and "0" or "-5" fail the
            // positive test.
            price = Double.parseDouble(args[1]);
            if (!Double.isFinite(price) || price <= 0) {
                Messages.sendError(player, "Price must be positive");
                return;
            }
        } catch (NumberFormatException e) {
            Messages.sendError(player, "Invalid price format");
            return;
        }

        // Get currency (default to primary)
        String currencyId;
        if (args.length >= 3) {
            // The id is lowercased with the root locale before the registry lookup, so "Gold" is
            // checked as "gold".
            currencyId = args[2].toLowerCase(Locale.ROOT);
            if (!CurrencyRegistry.exists(currencyId)) {
                Messages.sendError(player, "Currency '" + currencyId + "' does not exist");
                return;
            }
        } else {
            // Without an explicit currency the registry's primary is used, and listing is refused
            // when none is configured rather than guessing one.
            Currency primary = CurrencyRegistry.getPrimary();
            if (primary == null) {
                Messages.sendError(player, "No primary currency is configured. Please specify a currency.");
                return;
            }
            currencyId = primary.getId();
        }

        // List item
        AuctionManager auctionManager = AuctionManager.getInstance();
        if (auctionManager == null) {
            Messages.sendError(player, "Auction system is not available");
            return;
        }
        // The listing runs asynchronously; a null AuctionItem in the completed future means the
        // manager refused it, and the error text names the refusal reasons the player may hit.
        auctionManager.listItem(player.getUniqueId(), item, currencyId, price)
            .thenAccept(auctionItem -> {
                // Run on main thread for player messaging
                Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                    if (auctionItem != null) {
                        Messages.sendSuccess(player, Component.text("Item listed successfully for ").append(auctionItem.getFormattedPrice()));
                    } else {
                        Messages.sendError(player, "Failed to list item. You may be on cooldown, lack funds for fees, or hit your listing limit.");
                    }
                });
            });

        // The result message is queued with runTask, so this line reaches the player before the
        // outcome does.
        Messages.sendInfo(player, "Processing auction listing...");
    }

    /**
     * Handle /ah buy <listingId>
     */
    private void handleBuyCommand(Player player, String[] args) {
        if (args.length < 2) {
            Messages.sendError(player, "Usage: /ah buy <listingId>");
            return;
        }

        // Parse listing ID
        UUID listingId;
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, which is
            // reported as a format error before any manager call.
            listingId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException e) {
            Messages.sendError(player, "Invalid listing ID format");
            return;
        }

        // Purchase
        AuctionManager auctionManager = AuctionManager.getInstance();
        if (auctionManager == null) {
            Messages.sendError(player, "Auction system is not available");
            return;
        }
        // The future yields a boolean; true shows the completion message and false shows a single
        // message covering the unavailable, expired and insufficient-funds cases.
        auctionManager.purchase(player.getUniqueId(), listingId)
            .thenAccept(success -> {
                Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                    if (success) {
                        Messages.sendSuccess(player, "Auction purchase completed.");
                    } else {
                        Messages.sendError(player, "Purchase failed. Listing may be unavailable, expired, or you may have insufficient funds.");
                    }
                });
            });

        Messages.sendInfo(player, "Processing purchase request...");
    }

    /**
     * Handle /ah cancel <listingId>
     */
    private void handleCancelCommand(Player player, String[] args) {
        if (args.length < 2) {
            Messages.sendError(player, "Usage: /ah cancel <listingId>");
            return;
        }

        // Parse listing ID
        UUID listingId;
        try {
            listingId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException e) {
            Messages.sendError(player, "Invalid listing ID format");
            return;
        }

        // Cancel listing
        AuctionManager auctionManager = AuctionManager.getInstance();
        if (auctionManager == null) {
            Messages.sendError(player, "Auction system is not available");
            return;
        }
        // The player's UUID is passed along, so the manager decides whether this player may cancel
        // the listing; a false result covers both not-owned and not-found.
        auctionManager.cancelListing(player.getUniqueId(), listingId)
            .thenAccept(success -> {
                Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                    if (success) {
                        Messages.sendSuccess(player, "Auction listing cancelled successfully");
                    } else {
                        Messages.sendError(player, "Failed to cancel listing. You may not own this listing or it may not exist.");
                    }
                });
            });

        Messages.sendInfo(player, "Processing cancellation request...");
    }

    /**
     * Send help message to player.
     */
    private void sendHelp(Player player) {
        // The help lists list and sell with a currency argument, although handleListCommand treats
        // the currency as optional and falls back to the primary currency.
        Messages.sendInfo(player, Component.text("--- Auction House Help ---").color(NamedTextColor.GOLD));
        Messages.sendInfo(player, "/ah - Open auction house");
        Messages.sendInfo(player, "/ah browse - Open auction house");
        Messages.sendInfo(player, "/ah list <price> <currency> - List held item");
        Messages.sendInfo(player, "/ah sell <price> <currency> - Alias for list");
        Messages.sendInfo(player, "/ah buy <listingId> - Buy a listing");
        Messages.sendInfo(player, "/ah cancel <listingId> - Cancel your listing");
        Messages.sendInfo(player, "Example: /ah list 100 gold");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning this empty list, rather than null, keeps Bukkit from substituting its default
        // online-player-name suggestions.
        List<String> completions = new ArrayList<>();

        if (!(sender instanceof Player player)) {
            return completions;
        }

        if (args.length == 1) {
            // First argument - subcommands
            String partial = args[0].toLowerCase();
            List<String> subcommands = List.of("browse", "list", "sell", "buy", "cancel", "search", "filter");
            for (String subcmd : subcommands) {
                if (subcmd.startsWith(partial)) {
                    completions.add(subcmd);
                }
            }
        } else if (args.length == 2) {
            // Second argument - context-dependent
            String subcommand = args[0].toLowerCase();

            if (subcommand.equals("list") || subcommand.equals("sell")) {
                // Price arguments
                String partial = args[1].toLowerCase();
                // Fixed sample prices filtered by prefix: typing "1" offers all four, and "100"
                // offers 100 and 1000.
                List<String> suggestions = List.of("10", "100", "1000", "10000");
                suggestions.stream()
                    .filter(suggestion -> suggestion.startsWith(partial))
                    .forEach(completions::add);
            } else if (subcommand.equals("buy")) {
                // Listing IDs
                String partial = args[1].toLowerCase();
                AuctionManager auctionManager = AuctionManager.getInstance();
                if (auctionManager != null) {
                    // Buy suggests every active listing ID; UUID.toString produces lowercase text,
                    // so comparing it against the lowercased partial still matches.
                    auctionManager.getActiveListings()
                        .stream()
                        .map(listing -> listing.getListingId().toString())
                        .filter(id -> id.startsWith(partial))
                        .forEach(completions::add);
                }
            } else if (subcommand.equals("cancel")) {
                // Player's own listings
                String partial = args[1].toLowerCase();
                AuctionManager auctionManager = AuctionManager.getInstance();
                if (auctionManager != null) {
                    // Cancel suggests only listings whose seller is the completing player,
                    // matching the ownership the cancel call checks.
                    auctionManager.getListingsBySeller(player.getUniqueId())
                        .stream()
                        .map(listing -> listing.getListingId().toString())
                        .filter(id -> id.startsWith(partial))
                        .forEach(completions::add);
                }
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("sell")) {
                // Currency
                String partial = args[2].toLowerCase();
                // The third argument for list or sell completes against the registry's currency
                // keys, compared in lowercase.
                CurrencyRegistry.getAll().keySet()
                    .stream()
                    .filter(currency -> currency.toLowerCase().startsWith(partial))
                    .forEach(completions::add);
            }
        }

        return completions;
    }
}
