/*
 * Handles a player-to-player payment in the primary currency. It validates the sender, the
 * permission, the config flag, the amount and an online target, then withdraws from the sender and
 * deposits to the target through the economy provider. If the deposit fails, it tries to return
 * the amount to the sender. A transfer event is dispatched and both players are messaged only
 * after both steps succeed. Tab completion suggests online player names other than the sender.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.EconomyEventDispatcher;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.events.EconomyTransferEvent;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PayCommand implements CommandExecutor, TabCompleter {
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if sender is a player
        if (!(sender instanceof Player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }
        
        // Exactly two arguments are required, target then amount, so extra words are rejected
        // rather than ignored.
        if (args.length != 2) {
            Messages.sendError(sender, "Usage: /pay <player> <amount>");
            return true;
        }
        
        Player senderPlayer = (Player) sender;
        
        // Check permission
        if (!senderPlayer.hasPermission("runestonecore.economy")) {
            Messages.sendError(senderPlayer, "You don't have permission to use this command");
            return true;
        }
        
        // Check if economy is enabled
        if (!CoreConfig.getBoolean("economy.enabled", true)) {
            Messages.sendError(senderPlayer, "Economy is currently disabled");
            return true;
        }
        
        UUID senderId = senderPlayer.getUniqueId();
        
        // Parse amount
        double amount;
        try {
            // Double.parseDouble accepts forms such as "1e3", "NaN" and "1e999" (which gives
            // infinity), so the finiteness check below is what rejects non-finite results.
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            Messages.sendError(sender, "Invalid amount: " + args[1]);
            return true;
        }
        
        // Rejects NaN, both infinities, zero and negative amounts.
        if (!Double.isFinite(amount) || amount <= 0) {
            Messages.sendError(sender, "Amount must be positive");
            return true;
        }
        
        // Find target player
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            Messages.sendError(sender, "Player not found or not online: " + args[0]);
            return true;
        }
        
        // Check target (self-transfer)
        if (target.getUniqueId().equals(senderId)) {
            Messages.sendError(sender, "You can't pay yourself");
            return true;
        }

        // The provider is fetched only after all argument checks, so bad input is reported even
        // while the economy is unavailable.
        EconomyProvider eco = EconomyManager.getProvider();
        if (eco == null || !eco.isEnabled()) {
            Messages.sendError(senderPlayer, "Economy is currently unavailable");
            return true;
        }

        UUID targetId = target.getUniqueId();

        // Check funds using the EconomyProvider
        if (!eco.has(senderId, amount)) {
            double senderBalance = eco.getBalance(senderId);
            Messages.sendError(sender, net.kyori.adventure.text.Component.text()
                .append(net.kyori.adventure.text.Component.text("Insufficient funds. Your balance: "))
                .append(com.cyvivik.core.economy.MoneyFormatter.format(senderBalance))
                .build());
            return true;
        }

        // Perform transfer (withdraw from sender, deposit to receiver)
        EconomyResponse withdrawalResponse = eco.withdraw(senderId, EconomyManager.getPrimaryCurrencyId(), amount, "pay");
        if (!withdrawalResponse.isSuccess()) {
            Messages.sendError(sender, withdrawalResponse.getMessage());
            return true;
        }

        EconomyResponse depositResponse = eco.deposit(targetId, EconomyManager.getPrimaryCurrencyId(), amount, "pay");
        if (!depositResponse.isSuccess()) {
            // Rollback withdrawal if deposit fails
            EconomyResponse rollbackResponse = eco.deposit(senderId, EconomyManager.getPrimaryCurrencyId(), amount, "pay_rollback");
            if (!rollbackResponse.isSuccess()) {
                LogUtil.error("Could not return " + amount + " to " + senderId
                    + " after failed pay to " + targetId + ": " + rollbackResponse.getMessage());
                Messages.sendError(sender, "Transfer failed and your funds could not be returned; please contact staff");
                return true;
            }
            Messages.sendError(sender, "Transfer failed: " + depositResponse.getMessage());
            return true;
        }

        // Fire transfer event
        EconomyTransferEvent event = new EconomyTransferEvent(senderId, targetId, amount);
        EconomyEventDispatcher.callEventSync(event);

        // Send feedback messages
        var amountComponent = com.cyvivik.core.economy.MoneyFormatter.format(amount);

        Messages.sendSuccess(sender, net.kyori.adventure.text.Component.text()
            .append(net.kyori.adventure.text.Component.text("Paid "))
            .append(amountComponent)
            .append(net.kyori.adventure.text.Component.text(" to "))
            .append(net.kyori.adventure.text.Component.text(target.getName()))
            .build());

        Messages.sendSuccess(target, net.kyori.adventure.text.Component.text()
            .append(net.kyori.adventure.text.Component.text("Received "))
            .append(amountComponent)
            .append(net.kyori.adventure.text.Component.text(" from "))
            .append(net.kyori.adventure.text.Component.text(senderPlayer.getName()))
            .build());

        return true;
    }
    
    /**
     * Suggests online names that start with the typed text, ignoring case, and leaves out the
     * sender by exact name match. No suggestions are given for the amount.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Suggest online player names, excluding sender
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                String name = player.getName();
                if (name.toLowerCase().startsWith(partial) && !name.equals(sender.getName())) {
                    completions.add(name);
                }
            }
        }
        
        return completions;
    }
}
