/*
 * Handles the player-only /bank command. onCommand checks that both economy and bank are enabled
 * in config, then passes the first argument to one handler per subcommand. Deposit and withdraw
 * move an amount between the player's wallet, held by the EconomyProvider, and their BankAccount.
 * Each takes from one side first and puts the amount back if the other side refuses it. Transfer
 * is delegated to the sender's account, and top sums every stored account's balances and shows
 * them ten to a page. Every path returns true, so Bukkit never prints the command's usage line,
 * and accounts are fetched or created lazily through getOrCreateAccount.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.BankAccount;
import com.cyvivik.core.economy.BankManager;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /bank command with subcommands:
 * - /bank balance [currency]
 * - /bank deposit <currency> <amount>
 * - /bank withdraw <currency> <amount>
 * - /bank transfer <player> <currency> <amount>
 * - /bank top [page]
 */
public class BankCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check runs before the config check, so a console sender gets this error even when
        // the bank is disabled.
        if (!(sender instanceof Player player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }

        // Check if economy/bank is enabled
        if (!CoreConfig.getBoolean("economy.enabled", true) || !CoreConfig.getBoolean("economy.bank.enabled", true)) {
            Messages.sendError(player, "Bank system is currently disabled.");
            return true;
        }

        if (args.length == 0) {
            showBankHelp(sender);
            return true;
        }

        // Lowercasing makes subcommand names case-insensitive, so "/bank DEPOSIT" reaches
        // handleDeposit. The remaining arguments, including currency ids, keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "balance":
                return handleBalance(player, args);
            case "deposit":
                return handleDeposit(player, args);
            case "withdraw":
                return handleWithdraw(player, args);
            case "transfer":
                return handleTransfer(player, args);
            case "top":
                return handleTop(player, args);
            default:
                Messages.sendError(sender, "Unknown subcommand: " + subCommand);
                return true;
        }
    }

    private void showBankHelp(CommandSender sender) {
        Messages.sendInfo(sender,
            Component.text("=== Bank Commands ===")
                .append(Component.newline())
                .append(Component.text("/bank balance - Show your bank balance"))
                .append(Component.newline())
                .append(Component.text("/bank deposit <currency> <amount> - Deposit money"))
                .append(Component.newline())
                .append(Component.text("/bank withdraw <currency> <amount> - Withdraw money"))
                .append(Component.newline())
                .append(Component.text("/bank transfer <player> <currency> <amount> - Transfer money"))
                .append(Component.newline())
                .append(Component.text("/bank top [page] - Show richest players"))
        );
    }

    /**
     * Uses the currency id "gold" when no second argument is given and ignores anything after
     * args[1]. The currency is validated before the account lookup, so an unknown id never causes
     * an account to be created.
     */
    private boolean handleBalance(Player player, String[] args) {
        String currencyId = "gold";
        if (args.length >= 2) {
            currencyId = args[1];
        }

        if (!CurrencyRegistry.exists(currencyId)) {
            Messages.sendError(player, "Currency not found: " + currencyId);
            return true;
        }

        // Viewing a balance can create an account as a side effect. A null result means
        // BankManager could neither find nor create one.
        BankAccount account = getOrCreateAccount(player.getUniqueId());
        if (account == null) {
            Messages.sendError(player, "Your bank account is unavailable right now.");
            return true;
        }
        double balance = account.getBalance(currencyId);
        Component balanceComponent = MoneyFormatter.format(balance, currencyId);

        Messages.sendInfo(player,
            Component.text("Your ")
                .append(Component.text(currencyId))
                .append(Component.text(" balance: "))
                .append(balanceComponent)
        );

        return true;
    }

    /**
     * Checks run in a fixed order: arity, number parsing, sign, currency, account, then provider.
     * The first failing check decides the single error the player sees. Funds leave the wallet
     * before they enter the bank, and if the bank deposit fails, the same amount is deposited back
     * into the wallet.
     */
    private boolean handleDeposit(Player player, String[] args) {
        if (args.length != 3) {
            Messages.sendError(player, "Usage: /bank deposit <currency> <amount>");
            return true;
        }

        String currencyId = args[1];
        double amount;

        try {
            // Accepts any Java double literal, so "1e3" means 1000 and "2.5" means two and a half
            // units.
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            Messages.sendError(player, "Invalid amount: " + args[2]);
            return true;
        }

        // Double.parseDouble also accepts "NaN" and "Infinity"; NaN is refused here because every
        // comparison with NaN is false. Infinity is positive and passes as well.
        if (!(amount > 0)) {
            Messages.sendError(player, "Amount must be positive");
            return true;
        }

        if (!CurrencyRegistry.exists(currencyId)) {
            Messages.sendError(player, "Currency not found: " + currencyId);
            return true;
        }

        BankAccount account = getOrCreateAccount(player.getUniqueId());
        if (account == null) {
            Messages.sendError(player, "Your bank account is unavailable right now.");
            return true;
        }

        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            Messages.sendError(player, "Economy provider unavailable. Try again later.");
            return true;
        }

        // This upfront check gives a clear wallet message. The withdraw result below is still
        // checked because the withdrawal can fail on its own.
        if (!provider.has(player.getUniqueId(), amount, currencyId)) {
            Messages.sendError(player, "Insufficient funds in wallet.");
            return true;
        }

        // Arguments here are ordered player, currency, amount, reason, whereas the has call above
        // takes amount before currency.
        EconomyResponse walletWithdraw = provider.withdraw(player.getUniqueId(), currencyId, amount, "bank_deposit");
        if (walletWithdraw == null || !walletWithdraw.isSuccess()) {
            // Uses the provider's own message and falls back to a generic one when the response or
            // its message is null.
            String err = walletWithdraw != null && walletWithdraw.getMessage() != null
                ? walletWithdraw.getMessage()
                : "Withdrawal failed";
            Messages.sendError(player, err);
            return true;
        }

        // The wallet has already been debited at this point. If this returns false, the amount
        // sits in neither place until the rollback below runs.
        boolean success = account.deposit(currencyId, amount, "bank:deposit_from_wallet");
        if (!success) {
            // Rollback wallet withdraw to avoid creating money
            EconomyResponse rollback = provider.deposit(player.getUniqueId(), currencyId, amount, "bank_deposit_rollback");
            // A failed rollback leaves the wallet debited with nothing credited to the bank, so
            // the player is told to contact staff instead of just retrying.
            if (rollback == null || !rollback.isSuccess()) {
                Messages.sendError(player, "Deposit failed and rollback may be required. Please contact staff.");
            } else {
                Messages.sendError(player, "Deposit failed");
            }
            return true;
        }

        // Re-read after the deposit so the message shows the stored balance, e.g. 50 already
        // banked plus a deposit of 25 reports 75.
        double newBalance = account.getBalance(currencyId);
        Component amountComponent = MoneyFormatter.format(amount, currencyId);
        Component balanceComponent = MoneyFormatter.format(newBalance, currencyId);

        Messages.sendSuccess(player,
            Component.text("Deposited ")
                .append(amountComponent)
                .append(Component.text(" "))
                .append(Component.text(currencyId))
                .append(Component.text(" into your account. New balance: "))
                .append(balanceComponent)
        );

        return true;
    }

    /**
     * Mirrors handleDeposit in reverse. The bank balance is checked and debited first, then the
     * wallet is credited. A failed wallet credit is undone by depositing the amount back into the
     * bank account.
     */
    private boolean handleWithdraw(Player player, String[] args) {
        if (args.length != 3) {
            Messages.sendError(player, "Usage: /bank withdraw <currency> <amount>");
            return true;
        }

        String currencyId = args[1];
        double amount;

        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            Messages.sendError(player, "Invalid amount: " + args[2]);
            return true;
        }

        if (!(amount > 0)) {
            Messages.sendError(player, "Amount must be positive");
            return true;
        }

        if (!CurrencyRegistry.exists(currencyId)) {
            Messages.sendError(player, "Currency not found: " + currencyId);
            return true;
        }

        BankAccount account = getOrCreateAccount(player.getUniqueId());
        if (account == null) {
            Messages.sendError(player, "Your bank account is unavailable right now.");
            return true;
        }

        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            Messages.sendError(player, "Economy provider unavailable. Try again later.");
            return true;
        }

        // Strict less-than lets a player withdraw the whole balance: with 100 banked, 100 passes
        // and 100.01 is refused.
        if (account.getBalance(currencyId) < amount) {
            Messages.sendError(player, "Insufficient funds in bank.");
            return true;
        }

        // account.withdraw can still return false after the check above. That failure is reported
        // without the wallet being touched.
        boolean success = account.withdraw(currencyId, amount, "bank:withdraw_to_wallet");
        if (!success) {
            Messages.sendError(player, "Withdrawal failed");
            return true;
        }

        // Reason strings use underscores on the provider side and a "bank:" prefix on the account
        // side, in the same pattern as the deposit path.
        EconomyResponse walletDeposit = provider.deposit(player.getUniqueId(), currencyId, amount, "bank_withdraw");
        if (walletDeposit == null || !walletDeposit.isSuccess()) {
            // Rollback bank withdrawal to avoid losing money
            boolean rollbackOk = account.deposit(currencyId, amount, "bank:withdraw_rollback");
            // If the re-deposit also fails, the amount has left the bank without reaching the
            // wallet.
            if (!rollbackOk) {
                Messages.sendError(player, "Withdrawal failed and rollback may be required. Please contact staff.");
            } else {
                Messages.sendError(player, "Withdrawal failed");
            }
            return true;
        }

        double newBalance = account.getBalance(currencyId);
        Component amountComponent = MoneyFormatter.format(amount, currencyId);
        Component balanceComponent = MoneyFormatter.format(newBalance, currencyId);

        Messages.sendSuccess(player,
            Component.text("Withdrew ")
                .append(amountComponent)
                .append(Component.text(" "))
                .append(Component.text(currencyId))
                .append(Component.text(" from your account. New balance: "))
                .append(balanceComponent)
        );

        return true;
    }

    /**
     * Bukkit.getPlayer resolves only online players. The target is looked up before the amount is
     * parsed but checked afterwards, so a bad amount is reported even when the name is also wrong.
     * The recipient's account is not fetched or created here; the move itself is left to
     * senderAccount.transfer with both UUIDs.
     */
    private boolean handleTransfer(Player player, String[] args) {
        if (args.length != 4) {
            Messages.sendError(player, "Usage: /bank transfer <player> <currency> <amount>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        String currencyId = args[2];
        double amount;

        try {
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            Messages.sendError(player, "Invalid amount: " + args[3]);
            return true;
        }

        if (!(amount > 0)) {
            Messages.sendError(player, "Amount must be positive");
            return true;
        }

        if (target == null) {
            Messages.sendError(player, "Player not found or not online: " + args[1]);
            return true;
        }

        if (!CurrencyRegistry.exists(currencyId)) {
            Messages.sendError(player, "Currency not found: " + currencyId);
            return true;
        }

        BankAccount senderAccount = getOrCreateAccount(player.getUniqueId());
        if (senderAccount == null) {
            Messages.sendError(player, "Your bank account is unavailable right now.");
            return true;
        }
        // A false result produces one generic message and does not distinguish low funds from
        // other failures.
        boolean success = senderAccount.transfer(player.getUniqueId(), target.getUniqueId(), currencyId, amount);
        if (success) {
            // Only the sender sees a new balance; the recipient's message reports the amount
            // alone.
            double newBalance = senderAccount.getBalance(currencyId);
            Component amountComponent = MoneyFormatter.format(amount, currencyId);
            Component balanceComponent = MoneyFormatter.format(newBalance, currencyId);

            Messages.sendSuccess(player,
                Component.text("Transferred ")
                    .append(amountComponent)
                    .append(Component.text(" "))
                    .append(Component.text(currencyId))
                    .append(Component.text(" to "))
                    .append(Component.text(target.getName()))
                    .append(Component.text(". New balance: "))
                    .append(balanceComponent)
            );

            // Notify recipient
            Messages.sendSuccess(target,
                Component.text("Received ")
                    .append(amountComponent)
                    .append(Component.text(" "))
                    .append(Component.text(currencyId))
                    .append(Component.text(" from "))
                    .append(Component.text(player.getName()))
            );
        } else {
            Messages.sendError(player, "Transfer failed");
        }

        return true;
    }

    /**
     * Pages below 1 are raised to 1 and pages past the end are lowered to the last page. With 25
     * accounts, "/bank top 0" shows page 1 and "/bank top 999" shows page 3. Non-numeric input is
     * the only page error.
     */
    private boolean handleTop(Player player, String[] args) {
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                Messages.sendError(player, "Invalid page number: " + args[1]);
                return true;
            }
        }

        // Get all bank accounts
        List<PlayerBalanceEntry> topPlayers = new ArrayList<>();
        // Scans every entry returned by BankManager.getAll() on each call and skips null accounts.
        for (var entry : BankManager.getAll().entrySet()) {
            BankAccount account = entry.getValue();
            if (account == null) continue;

            // Sum all currency balances for this player
            var balances = account.getBalanceManager().getAllBalances();
            // Amounts in different currencies are added without conversion, e.g. 10 gold and 5 of
            // another currency count as 15. Accounts totalling zero or less are left off the
            // board.
            double totalBalance = 0.0;
            for (var balanceEntry : balances.entrySet()) {
                if (balanceEntry.getValue() != null) {
                    totalBalance += balanceEntry.getValue().doubleValue();
                }
            }
            
            if (totalBalance > 0) {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(entry.getKey());
                // Shows the UUID string when the server has no stored name for that player.
                String name = offline.getName() != null ? offline.getName() : entry.getKey().toString();
                topPlayers.add(new PlayerBalanceEntry(name, totalBalance));
            }
        }

        // Also reached when every account totals zero or less.
        if (topPlayers.isEmpty()) {
            Messages.sendInfo(player, Component.text("No bank balances found yet."));
            return true;
        }

        // Sort by total balance descending
        topPlayers.sort((a, b) -> Double.compare(b.totalBalance, a.totalBalance));

        int playersPerPage = 10;
        // Rounds up, so 25 entries give ceil(2.5) = 3 pages.
        int totalPages = (int) Math.ceil(topPlayers.size() / (double) playersPerPage);
        if (totalPages <= 0) totalPages = 1;
        if (page > totalPages) page = totalPages;

        // For page 3 of 25 entries, startIndex is 20 and endIndex is min(30, 25) = 25. Indices 20
        // to 24 print as overall ranks 21 to 25.
        int startIndex = (page - 1) * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, topPlayers.size());

        // Totals use the primary currency's formatting when one is registered, otherwise a plain
        // two-decimal number such as 1234.50.
        Currency primary = CurrencyRegistry.getPrimary();

        // Send header
        Component header = Component.text("=== Bank Leaderboard ===")
            .append(Component.newline())
            .append(Component.text("(Page " + page + "/" + totalPages + ")"));
        Messages.sendInfo(player, header);

        // Send entries
        for (int i = startIndex; i < endIndex; i++) {
            PlayerBalanceEntry entry = topPlayers.get(i);
            int rank = i + 1;
            Component rankComp = Component.text(rank + ".");
            Component name = Component.text(entry.playerName);
            Component balance = primary != null
                ? primary.format(entry.totalBalance)
                : Component.text(String.format("%.2f", entry.totalBalance));

            Component entryLine = rankComp
                .append(Component.text(" "))
                .append(name)
                .append(Component.text(" - "))
                .append(balance);

            Messages.sendInfo(player, entryLine);
        }

        // Navigation hint
        if (totalPages > 1) {
            // The last page gets a notice instead of a next-page hint, and a single page gets
            // neither.
            if (page < totalPages) {
                Component next = Component.text("Use /bank top ")
                    .append(Component.text(String.valueOf(page + 1)))
                    .append(Component.text(" for next page"));
                Messages.sendInfo(player, next);
            } else {
                Component prev = Component.text("You're on the last page");
                Messages.sendInfo(player, prev);
            }
        }

        return true;
    }

    /**
     * Returns the existing account when get finds one and only calls BankManager.create when get
     * returns null. Callers treat a null from create as the account being unavailable.
     */
    private BankAccount getOrCreateAccount(UUID playerId) {
        BankAccount account = BankManager.get(playerId);
        if (account != null) {
            return account;
        }
        return BankManager.create(playerId);
    }

    /**
     * Pairs the display name with the summed total so the list can be sorted once and then sliced
     * per page.
     */
    private static class PlayerBalanceEntry {
        final String playerName;
        final double totalBalance;

        PlayerBalanceEntry(String playerName, double totalBalance) {
            this.playerName = playerName;
            this.totalBalance = totalBalance;
        }
    }

    /**
     * Suggestions depend only on argument position, not on the subcommand typed. Position one
     * offers the five subcommands plus every registered currency id. Position two offers online
     * player names starting with the typed text, and position three offers 1 to 10. Only position
     * two filters by the partial input.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Subcommands
            completions.add("balance");
            completions.add("deposit");
            completions.add("withdraw");
            completions.add("transfer");
            completions.add("top");

            // Add all registered currencies
            for (var currency : CurrencyRegistry.getAll().values()) {
                completions.add(currency.getId());
            }
        } else if (args.length == 2) {
            // Online player names matching the partial input
            String partial = args[1].toLowerCase();
            
            for (var player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 3) {
            // Amounts for deposit/withdraw
            for (int i = 1; i <= 10; i++) {
                completions.add(String.valueOf(i));
            }
        }

        return completions;
    }
}
