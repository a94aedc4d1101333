/*
 * Serves the market dashboard command. It first confirms that the dashboard manager and the
 * treasury manager both exist and have finished initializing, and that the dashboard is enabled.
 * It then dispatches on the first argument to an overview, a paged top-sellers list, per-currency
 * circulation, treasury balances, an admin-only metrics refresh, or the help text. Each view reads
 * a metrics snapshot or the treasury and renders it as Adventure components, resolving currency
 * ids to display names through the currency registry and falling back to the raw id. Tab
 * completion offers the same subcommands and hides refresh from senders without the admin
 * permission.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.dashboard.MarketDashboardManager;
import com.cyvivik.core.economy.dashboard.MarketMetrics;
import com.cyvivik.core.economy.treasury.TreasuryManager;
import com.cyvivik.core.messaging.Messages;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MarketDashboardCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Rows shown per page of the top command, so page n covers ranks (n-1)*10+1 through n*10.
     */
    private static final int ITEMS_PER_PAGE = 10;
    /**
     * Fixed to US conventions, so amounts under one thousand get a dot decimal and comma grouping
     * whatever the server locale. The K and M branches of formatNumber use String.format instead,
     * which follows the default locale.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both managers are fetched once up front. The treasury checks below gate every
        // subcommand, including those that only read dashboard metrics.
        MarketDashboardManager dashboard = MarketDashboardManager.getInstance();
        TreasuryManager treasury = TreasuryManager.getInstance();
        
        // Check if dashboard is available
        if (dashboard == null) {
            // The null check must come before isInitialized, because calling it on a null manager
            // would throw.
            Messages.sendError(sender, "Market dashboard is not initialized yet");
            return true;
        }
        
        if (!dashboard.isInitialized()) {
            Messages.sendError(sender, "Market dashboard is still initializing");
            return true;
        }
        
        // Disabled is tested only after initialization, so a dashboard that is both uninitialized
        // and disabled reports that it is still initializing.
        if (!dashboard.isEnabled()) {
            Messages.sendError(sender, "Market dashboard is currently disabled");
            return true;
        }
        
        // Check if treasury is available
        if (treasury == null) {
            Messages.sendError(sender, "Treasury system is not initialized yet");
            return true;
        }
        
        if (!treasury.isInitialized()) {
            Messages.sendError(sender, "Treasury system is still initializing");
            return true;
        }

        // No arguments shows the overview. Every branch returns true, so Bukkit never falls back
        // to printing the command's usage string.
        if (args.length == 0) {
            showOverview(sender, dashboard);
            return true;
        }
        
        // Lowercased with the default locale, so "TOP" and "Top" both select the top list.
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "top":
                handleTopCommand(sender, dashboard, args);
                break;
            case "currencies":
                showCurrencyOverview(sender, dashboard);
                break;
            case "treasury":
                showTreasuryStats(sender, treasury);
                break;
            case "refresh":
                // The admin permission is checked here rather than up front, so senders without it
                // can still use every read-only view.
                if (sender.hasPermission("runestonecore.market.admin")) {
                    dashboard.updateMetrics();
                    Messages.sendSuccess(sender, "Market metrics refreshed");
                } else {
                    Messages.sendError(sender, "You don't have permission to refresh metrics");
                }
                break;
            default:
                // Any word not matched above, not only "help", prints the help text.
                sendHelp(sender);
        }
        
        return true;
    }
    
    /**
     * Renders the headline counts, an activity rating and the per-currency economy totals from one
     * metrics snapshot. Only an error is sent when getMetrics returns null.
     */
    private void showOverview(CommandSender sender, MarketDashboardManager dashboard) {
        MarketMetrics metrics = dashboard.getMetrics();
        
        if (metrics == null) {
            Messages.sendError(sender, "Market data not available yet");
            return;
        }
        
        // Header
        Messages.sendInfo(sender, Component.text("=== Global Market Overview ===")
            .color(NamedTextColor.GOLD)
            .decorate(TextDecoration.BOLD));
        
        // General stats
        Messages.sendInfo(sender, Component.text("Active Listings: ")
            .color(NamedTextColor.YELLOW)
            .append(Component.text(metrics.getTotalActiveListings())
            .color(NamedTextColor.WHITE)));
        
        Messages.sendInfo(sender, Component.text("Active Auctions: ")
            .color(NamedTextColor.YELLOW)
            .append(Component.text(metrics.getActiveAuctions())
            .color(NamedTextColor.WHITE)));
        
        Messages.sendInfo(sender, Component.text("Active Shops: ")
            .color(NamedTextColor.YELLOW)
            .append(Component.text(metrics.getActivePlayerShops())
            .color(NamedTextColor.WHITE)));
        
        Messages.sendInfo(sender, Component.text("Online Players: ")
            .color(NamedTextColor.YELLOW)
            .append(Component.text(metrics.getTotalPlayers())
            .color(NamedTextColor.WHITE)));
        
        // Market activity ratio
        double activityRatio = metrics.getMarketActivityRatio();
        // The thresholds are strict: a ratio of 0.35 gives "35.0% (Medium)" in yellow, exactly 0.5
        // is still Medium and exactly 0.2 is Low. The colour below repeats the same two
        // comparisons, so changing a threshold means changing both places.
        String activityLevel = activityRatio > 0.5 ? "High" : (activityRatio > 0.2 ? "Medium" : "Low");
        
        Messages.sendInfo(sender, Component.text("Market Activity: ")
            .color(NamedTextColor.YELLOW)
            .append(Component.text(String.format("%.1f%% (%s)", activityRatio * 100, activityLevel))
            .color(activityRatio > 0.5 ? NamedTextColor.GREEN : (activityRatio > 0.2 ? NamedTextColor.YELLOW : NamedTextColor.RED))));
        
        // Currency totals
        Messages.sendInfo(sender, Component.text("=== Currency Totals ===")
            .color(NamedTextColor.GOLD));
        
        // Each currency becomes its own chat line, in the map's iteration order.
        metrics.getTotalEconomyValueAllCurrencies().forEach((currencyId, totalValue) -> {
            // An unregistered id falls back to plain text of the raw id instead of stopping the
            // listing.
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            // Here the currency component is the parent, so any style it carries that the appended
            // parts don't override, such as bold, also applies to the colon and the amount.
            Messages.sendInfo(sender, currencyComp.append(Component.text(": ")
                .color(NamedTextColor.YELLOW))
                .append(Component.text(formatNumber(totalValue.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
        
        // Footer
        Messages.sendInfo(sender, Component.text("---")
            .color(NamedTextColor.DARK_GRAY));
        Messages.sendInfo(sender, Component.text("Use /market help for more commands")
            .color(NamedTextColor.GRAY));
    }
    
    /**
     * Parses an optional page argument, sorts the top-selling map by value in descending order,
     * and prints that page's ranked rows plus a next-page hint when more rows remain.
     */
    private void handleTopCommand(CommandSender sender, MarketDashboardManager dashboard, String[] args) {
        MarketMetrics metrics = dashboard.getMetrics();
        
        if (metrics == null) {
            Messages.sendError(sender, "Market data not available yet");
            return;
        }
        
        // Parse page number if provided
        int page = 1;
        if (args.length > 1) {
            try {
                // Zero and negative pages clamp to 1. Only non-numeric text aborts with an error.
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                Messages.sendError(sender, "Invalid page number");
                return;
            }
        }
        
        Map<String, Double> topItems = metrics.getTopSellingItems();
        
        // Checked before the header, so an empty map prints just this one line.
        if (topItems.isEmpty()) {
            Messages.sendInfo(sender, "No sales data available yet");
            return;
        }
        
        // The header is sent before the page-range check below, so an out-of-range page shows the
        // header followed by the error.
        Messages.sendInfo(sender, Component.text("=== Top Selling Items (Page " + page + ") ===")
            .color(NamedTextColor.GOLD)
            .decorate(TextDecoration.BOLD));
        
        // Sort items by value (descending)
        List<Map.Entry<String, Double>> sortedItems = new ArrayList<> (topItems.entrySet());
        // List.sort is stable, so items with equal values keep the map's iteration order relative
        // to each other.
        sortedItems.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        
        // Calculate pagination
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, sortedItems.size());
        
        if (startIndex >= sortedItems.size()) {
            Messages.sendError(sender, "Page " + page + " doesn't exist");
            return;
        }
        
        // Display items for this page
        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<String, Double> entry = sortedItems.get(i);
            // Ranks count across pages, so the first row of page 2 is rank 11.
            int rank = i + 1;
            String itemName = formatItemName(entry.getKey());
            // The value is shown in compact form, for example 15300.0 becomes "15.3K".
            String volume = formatNumber(entry.getValue());
            
            Messages.sendInfo(sender, Component.text(rank + ". ")
                .color(NamedTextColor.GOLD)
                .append(Component.text(itemName + ": ")
                .color(NamedTextColor.YELLOW))
                .append(Component.text(volume)
                .color(NamedTextColor.WHITE)));
        }
        
        // Show pagination info
        if (endIndex < sortedItems.size()) {
            Messages.sendInfo(sender, Component.text("Next page: /market top " + (page + 1))
                .color(NamedTextColor.GRAY));
        }
    }
    
    /**
     * Prints four sections from one metrics snapshot: player holdings, bank holdings, treasury
     * holdings and total economy value. Each section has one indented line per currency id, in
     * that map's iteration order.
     */
    private void showCurrencyOverview(CommandSender sender, MarketDashboardManager dashboard) {
        MarketMetrics metrics = dashboard.getMetrics();
        
        if (metrics == null) {
            Messages.sendError(sender, "Market data not available yet");
            return;
        }
        
        Messages.sendInfo(sender, Component.text("=== Currency Circulation ===")
            .color(NamedTextColor.GOLD)
            .decorate(TextDecoration.BOLD));
        
        // Player holdings
        Messages.sendInfo(sender, Component.text("Player Holdings:")
            .color(NamedTextColor.YELLOW));
        
        // The four loops in this method share the same lookup and line layout, so a layout change
        // to one section must be repeated in the others to keep them aligned.
        metrics.getTotalCirculationPerCurrency().forEach((currencyId, amount) -> {
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            // The two-space text is the root component, so the colon and the amount are siblings
            // of the currency name and do not inherit its style.
            Messages.sendInfo(sender, Component.text("  ").append(currencyComp)
                .append(Component.text(": ")
                .color(NamedTextColor.GRAY))
                .append(Component.text(formatNumber(amount.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
        
        // Bank holdings
        Messages.sendInfo(sender, Component.text("Bank Holdings:")
            .color(NamedTextColor.YELLOW));
        
        metrics.getTotalBankHoldingsPerCurrency().forEach((currencyId, amount) -> {
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            Messages.sendInfo(sender, Component.text("  ").append(currencyComp)
                .append(Component.text(": ")
                .color(NamedTextColor.GRAY))
                .append(Component.text(formatNumber(amount.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
        
        // Treasury holdings
        Messages.sendInfo(sender, Component.text("Treasury Holdings:")
            .color(NamedTextColor.YELLOW));
        
        metrics.getTotalTreasuryHoldingsPerCurrency().forEach((currencyId, amount) -> {
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            Messages.sendInfo(sender, Component.text("  ").append(currencyComp)
                .append(Component.text(": ")
                .color(NamedTextColor.GRAY))
                .append(Component.text(formatNumber(amount.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
        
        // Total economy value
        Messages.sendInfo(sender, Component.text("Total Economy Value:")
            .color(NamedTextColor.YELLOW));
        
        metrics.getTotalEconomyValueAllCurrencies().forEach((currencyId, total) -> {
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            Messages.sendInfo(sender, Component.text("  ").append(currencyComp)
                .append(Component.text(": ")
                .color(NamedTextColor.GRAY))
                .append(Component.text(formatNumber(total.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
    }
    
    /**
     * Lists every balance the treasury reports. The enabled and null-treasury checks here add to
     * the initialized check already done in onCommand.
     */
    private void showTreasuryStats(CommandSender sender, TreasuryManager treasuryManager) {
        if (!treasuryManager.isEnabled()) {
            Messages.sendError(sender, "Treasury system is currently disabled");
            return;
        }
        
        // Without this check, the getAllBalances call below would throw on a null treasury.
        if (treasuryManager.getTreasury() == null) {
            Messages.sendError(sender, "Treasury data is not available");
            return;
        }
        
        Messages.sendInfo(sender, Component.text("=== Server Treasury ===")
            .color(NamedTextColor.GOLD)
            .decorate(TextDecoration.BOLD));
        
        // Treasury balances
        treasuryManager.getTreasury().getAllBalances().forEach((currencyId, balance) -> {
            Currency currency = CurrencyRegistry.get(currencyId);
            Component currencyComp = currency != null ? 
                Messages.parse(currency.getDisplayName()) : 
                Component.text(currencyId);
                
            Messages.sendInfo(sender, currencyComp.append(Component.text(": ")
                .color(NamedTextColor.YELLOW))
                .append(Component.text(formatNumber(balance.doubleValue()))
                .color(NamedTextColor.WHITE)));
        });
    }
    
    /**
     * Lists the subcommands. Refresh appears only for holders of the same admin permission that
     * onCommand requires before running it.
     */
    private void sendHelp(CommandSender sender) {
        Messages.sendInfo(sender, Component.text("=== Market Dashboard Help ===")
            .color(NamedTextColor.GOLD));
        
        Messages.sendInfo(sender, "/market - Show market overview");
        Messages.sendInfo(sender, "/market top [page] - Show top selling items");
        Messages.sendInfo(sender, "/market currencies - Show currency circulation");
        Messages.sendInfo(sender, "/market treasury - Show treasury holdings");
        
        if (sender.hasPermission("runestonecore.market.admin")) {
            Messages.sendInfo(sender, "/market refresh - Force metrics update");
        }
    }
    
    /**
     * Example: "minecraft:diamond_sword" splits into two parts and becomes "Diamond Sword". A key
     * with no colon is returned unchanged. With several colons only the second segment is kept, so
     * "a:b:c" gives "B".
     */
    private String formatItemName(String itemKey) {
        // Drop the namespace prefix and format for display
        String[] parts = itemKey.split(":");
        if (parts.length > 1) {
            String itemName = parts[1].replace("_", " ");
            // Capitalize words
            return capitalizeWords(itemName);
        }
        return itemKey;
    }
    
    /**
     * Uppercases the first character of each whitespace-separated word and lowercases the rest,
     * joining the words with single spaces, so "GOLD  ingot" becomes "Gold Ingot". A leading space
     * produces an empty first word, which adds nothing but still causes a space before the second
     * word.
     */
    private String capitalizeWords(String input) {
        StringBuilder result = new StringBuilder();
        String[] words = input.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) result.append(" ");
            if (words[i].length() > 0) {
                result.append(Character.toUpperCase(words[i].charAt(0)))
                      .append(words[i].substring(1).toLowerCase());
            }
        }
        return result.toString();
    }
    
    /**
     * At least one million gets one decimal and an M, for example 2500000 gives "2.5M". At least
     * one thousand gets a K, for example 1250 gives "1.3K" because the formatter rounds half up.
     * Smaller values, including every negative, use the US number format, so 999.456 stays
     * "999.456" and -4200 becomes "-4,200".
     */
    private String formatNumber(double number) {
        if (number >= 1_000_000) {
            return String.format("%.1fM", number / 1_000_000);
        } else if (number >= 1_000) {
            return String.format("%.1fK", number / 1_000);
        } else {
            return NUMBER_FORMAT.format(number);
        }
    }
    
    /**
     * Completes subcommand names by prefix for the first argument, and page numbers for the
     * argument after top.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument and the page after top get suggestions. The page suggestions are
        // fixed at 1 to 3 whatever the data holds, and handleTopCommand rejects any page past the
        // end.
        if (args.length == 1) {
            // Lowercased so that "To" still matches "top", since every candidate is lowercase.
            String partial = args[0].toLowerCase();
            List<String> subcommands = new ArrayList<>();
            
            subcommands.add("top");
            subcommands.add("currencies");
            subcommands.add("treasury");
            
            // Refresh is offered only with the admin permission that onCommand checks before
            // running it.
            if (sender.hasPermission("runestonecore.market.admin")) {
                subcommands.add("refresh");
            }
            
            for (String subcmd : subcommands) {
                if (subcmd.startsWith(partial)) {
                    completions.add(subcmd);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            // Suggest page numbers for /market top
            completions.add("1");
            completions.add("2");
            completions.add("3");
        }
        
        return completions;
    }
}
