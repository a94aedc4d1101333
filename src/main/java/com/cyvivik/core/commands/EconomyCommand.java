package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.messaging.Messages;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin command on a player's wallet in the primary currency:
 *  - /eco balance <player>
 *  - /eco give|take|set <player> <amount>
 * Each change is written to the economy log and the player's ledger as ADMIN_GRANT, ADMIN_TAKE or
 * ADMIN_SET.
 */
public class EconomyCommand implements CommandExecutor {

    private final RunestoneCore plugin;

    public EconomyCommand(RunestoneCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("runestonecore.economy.admin")) {
            Messages.sendError(sender, "You don't have permission to use this command");
            return true;
        }

        if (!CoreConfig.getBoolean("economy.enabled", true)) {
            Messages.sendError(sender, "Economy is currently disabled");
            return true;
        }

        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            Messages.sendError(sender, "Economy is currently unavailable");
            return true;
        }

        String subCommand = args.length > 0 ? args[0].toLowerCase() : "";
        boolean change = subCommand.equals("give") || subCommand.equals("take") || subCommand.equals("set");
        if (!(subCommand.equals("balance") && args.length == 2) && !(change && args.length == 3)) {
            Messages.sendError(sender, "Usage: /eco balance <player> | /eco give|take|set <player> <amount>");
            return true;
        }

        // As in BalanceCommand, a name that never joined is not found.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            Messages.sendError(sender, "Player not found: " + args[1]);
            return true;
        }
        String targetName = target.getName() != null ? target.getName() : args[1];
        UUID targetId = target.getUniqueId();
        String currencyId = EconomyManager.getPrimaryCurrencyId();
        double before = provider.getBalance(targetId, currencyId);

        if (!change) {
            Messages.sendInfo(sender, Component.text(targetName + "'s balance: ")
                    .append(MoneyFormatter.format(before, currencyId)));
            return true;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            Messages.sendError(sender, "Invalid amount: " + args[2]);
            return true;
        }
        // Zero passes here; give and take of zero are then refused by the provider.
        if (!Double.isFinite(amount) || amount < 0) {
            Messages.sendError(sender, "Amount must not be negative");
            return true;
        }

        String source = "eco:" + sender.getName();
        String type;
        double delta;
        EconomyResponse response;
        switch (subCommand) {
            case "give":
                type = "ADMIN_GRANT";
                delta = amount;
                response = provider.deposit(targetId, currencyId, amount, source);
                break;
            case "take":
                type = "ADMIN_TAKE";
                delta = -amount;
                response = provider.withdraw(targetId, currencyId, amount, source);
                break;
            default:
                // Set moves the difference, e.g. 10 to 7.5 withdraws 2.5.
                type = "ADMIN_SET";
                delta = amount - before;
                if (delta > 0) {
                    response = provider.deposit(targetId, currencyId, delta, source);
                } else if (delta < 0) {
                    response = provider.withdraw(targetId, currencyId, -delta, source);
                } else {
                    response = EconomyResponse.success(0, before);
                }
                break;
        }

        if (!response.isSuccess()) {
            Messages.sendError(sender, response.getMessage());
            return true;
        }

        double after = provider.getBalance(targetId, currencyId);
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        EconomyLogManager.log(new EconomyLogEntry(actor, targetId, currencyId, amount, after, type, source));
        LedgerManager.add(targetId, new LedgerEntry(currencyId, delta, type, source));

        Component balance = MoneyFormatter.format(after, currencyId);
        Component message;
        if (subCommand.equals("give")) {
            message = Component.text("Gave ").append(MoneyFormatter.format(amount, currencyId))
                    .append(Component.text(" to " + targetName + ". New balance: ")).append(balance);
        } else if (subCommand.equals("take")) {
            message = Component.text("Took ").append(MoneyFormatter.format(amount, currencyId))
                    .append(Component.text(" from " + targetName + ". New balance: ")).append(balance);
        } else {
            message = Component.text("Set " + targetName + "'s balance to ").append(balance);
        }
        Messages.sendSuccess(sender, message);
        return true;
    }
}
