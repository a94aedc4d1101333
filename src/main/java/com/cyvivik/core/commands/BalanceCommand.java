/*
 * Shows the balances of the caller, or of one named player, in every registered currency. Before
 * any lookup it requires a player sender, the economy permission, the economy.enabled config flag
 * and an enabled EconomyProvider. Viewing someone else also needs the balance.others permission,
 * and that same permission gates name completion. The primary currency is listed first and every
 * other currency follows in registry map order.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Player command to view balances.
 * Usage:
 *  - /balance [player] -> shows balances in all currencies
 */
public class BalanceCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused outright, so even "/balance <name>"
        // needs a player to run it.
        if (!(sender instanceof Player player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }

        if (!player.hasPermission("runestonecore.economy")) {
            Messages.sendError(player, "You don't have permission to use this command");
            return true;
        }

        if (!CoreConfig.getBoolean("economy.enabled", true)) {
            Messages.sendError(player, "Economy is currently disabled");
            return true;
        }

        // A provider that is missing or reports itself disabled is treated the same, because every
        // balance lookup below goes through it.
        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            Messages.sendError(player, "Economy is currently unavailable");
            return true;
        }

        OfflinePlayer target;
        if (args.length == 0) {
            target = player;
        } else if (args.length == 1) {
            // The name is resolved to an OfflinePlayer before the permission check, but nothing is
            // shown unless that check passes.
            target = Bukkit.getOfflinePlayer(args[0]);
            if (!player.hasPermission("runestonecore.balance.others")) {
                Messages.sendError(player, "You don't have permission to view other players' balances");
                return true;
            }
        } else {
            Messages.sendError(player, "Usage: /balance [player]");
            return true;
        }

        // A player who has neither joined before nor is online now counts as unknown; the error
        // echoes the typed name when one was given.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            Messages.sendError(player, "Player not found: " + (args.length == 1 ? args[0] : target.getName()));
            return true;
        }

        // When the resolved player has no known name, the header falls back to the name exactly as
        // typed.
        String header = args.length == 0 ? "Your balances:" : ((target.getName() != null ? target.getName() : args[0]) + "'s balances:");
        Messages.sendInfo(player, Component.text(header));

        // Show all currencies; put primary first if present
        Map<String, Currency> all = CurrencyRegistry.getAll();
        Currency primary = CurrencyRegistry.getPrimary();

        List<Currency> ordered = new ArrayList<>();
        // The primary is placed first only when it is also present in the registry map, so a
        // primary missing from the map is not shown at all.
        if (primary != null) {
            if (all.containsKey(primary.getId())) {
                ordered.add(primary);
            }
        }
        for (Currency c : all.values()) {
            // Skipping the primary's id here keeps it from being listed twice; with no primary,
            // every currency is listed in map order.
            if (primary != null && c.getId().equals(primary.getId())) continue;
            ordered.add(c);
        }

        MiniMessage mm = MiniMessage.miniMessage();
        for (Currency c : ordered) {
            // Each currency is looked up by the target's UUID and that currency's id, and the
            // amount is formatted for that same currency.
            double bal = provider.getBalance(target.getUniqueId(), c.getId());
            Component amount = MoneyFormatter.format(bal, c.getId());
            // Currency display names are parsed as MiniMessage markup, so formatting tags in them
            // render as styled text.
            Component name = mm.deserialize(c.getDisplayName());
            Messages.sendInfo(player, Component.text(" - ")
                    .append(name)
                    .append(Component.text(": "))
                    .append(amount));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Names are offered only to senders who may view other balances, only from online players,
        // and matched case-insensitively by prefix while keeping the original capitalization.
        if (args.length == 1 && sender.hasPermission("runestonecore.balance.others")) {
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                String name = player.getName();
                if (name.toLowerCase().startsWith(partial)) {
                    completions.add(name);
                }
            }
        }
        return completions;
    }
}
