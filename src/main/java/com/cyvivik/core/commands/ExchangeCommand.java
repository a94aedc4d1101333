package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.exchange.ExchangeManager;
import com.cyvivik.core.economy.exchange.ExchangeRate;
import com.cyvivik.core.messaging.Messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /exchange command over ExchangeManager:
 * - /exchange help
 * - /exchange rates [page]
 * - /exchange <from> <to> <amount>
 */
public class ExchangeCommand implements CommandExecutor {

    private static final int RATES_PER_PAGE = 10;

    private final RunestoneCore plugin;

    public ExchangeCommand(RunestoneCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("runestonecore.economy")) {
            Messages.sendError(sender, "You don't have permission to use this command");
            return true;
        }

        if (!CoreConfig.getBoolean("economy.enabled", true) || !ExchangeManager.isEnabled()) {
            Messages.sendError(sender, "Currency exchange is currently disabled");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender);
            return true;
        }
        if (args[0].equalsIgnoreCase("rates")) {
            return handleRates(sender, args);
        }
        if (args.length != 3) {
            Messages.sendError(sender, "Usage: /exchange <from> <to> <amount>");
            return true;
        }
        return handleExchange(sender, args);
    }

    private void showHelp(CommandSender sender) {
        Messages.sendInfo(sender,
            Component.text("=== Exchange Commands ===")
                .append(Component.newline())
                .append(Component.text("/exchange rates [page] - List exchange rates"))
                .append(Component.newline())
                .append(Component.text("/exchange <from> <to> <amount> - Exchange currency"))
        );
    }

    private boolean handleRates(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                Messages.sendError(sender, "Invalid page number: " + args[1]);
                return true;
            }
        }

        List<ExchangeRate> rates = new ArrayList<>(ExchangeManager.getAllRates().values());
        if (rates.isEmpty()) {
            Messages.sendInfo(sender, Component.text("No exchange rates are configured."));
            return true;
        }
        rates.sort(Comparator.comparing(ExchangeRate::getFromCurrency).thenComparing(ExchangeRate::getToCurrency));

        // A page past the end shows the last page.
        int totalPages = (rates.size() + RATES_PER_PAGE - 1) / RATES_PER_PAGE;
        if (page > totalPages) page = totalPages;

        Messages.sendInfo(sender, Component.text("=== Exchange Rates === (Page " + page + "/" + totalPages + ")"));
        int end = Math.min(page * RATES_PER_PAGE, rates.size());
        for (int i = (page - 1) * RATES_PER_PAGE; i < end; i++) {
            ExchangeRate rate = rates.get(i);
            String fee = rate.hasFee() ? " (fee " + plain(rate.getFeePercent()) + "%)" : "";
            Messages.sendInfo(sender, Component.text(" - 1 " + rate.getFromCurrency() + " = "
                    + plain(rate.getRate()) + " " + rate.getToCurrency() + fee));
        }
        if (page < totalPages) {
            Messages.sendInfo(sender, Component.text("Use /exchange rates " + (page + 1) + " for next page"));
        }
        return true;
    }

    private boolean handleExchange(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            Messages.sendError(player, "Invalid amount: " + args[2]);
            return true;
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            Messages.sendError(player, "Amount must be positive");
            return true;
        }

        // The rate carries the registry's own currency ids; an unknown currency has no rate.
        ExchangeRate rate = ExchangeManager.findRate(args[0], args[1]);
        if (rate == null) {
            Messages.sendError(player, "No exchange rate from " + args[0] + " to " + args[1] + ". See /exchange rates");
            return true;
        }

        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            Messages.sendError(player, "Economy is currently unavailable");
            return true;
        }

        String from = rate.getFromCurrency();
        String to = rate.getToCurrency();
        if (!provider.has(player.getUniqueId(), amount, from)) {
            Messages.sendError(player, Component.text("Insufficient funds. Your balance: ")
                    .append(MoneyFormatter.format(provider.getBalance(player.getUniqueId(), from), from)));
            return true;
        }

        // convert reports every refusal or failure as a negative result and changes nothing then.
        double received = ExchangeManager.convert(player.getUniqueId(), from, to, amount);
        if (received < 0) {
            Messages.sendError(player, "Exchange failed");
            return true;
        }

        Messages.sendSuccess(player, Component.text("Exchanged ")
                .append(MoneyFormatter.format(amount, from))
                .append(Component.text(" for "))
                .append(MoneyFormatter.format(received, to)));
        return true;
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
