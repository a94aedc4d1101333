package com.cyvivik.core.economy;

import com.cyvivik.core.economy.events.EconomyDepositEvent;
import com.cyvivik.core.economy.events.EconomyWithdrawEvent;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.economy.tax.TaxManager;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a player's bank account with multi-currency support.
 */
public class BankAccount {

    private final UUID owner;
    private final MultiCurrencyBalance balanceManager;

    /**
     * Creates a new BankAccount for the specified player.
     *
     * @param owner The UUID of the account owner
     * @param balanceManager The balance manager for multi-currency operations
     */
    public BankAccount(UUID owner, MultiCurrencyBalance balanceManager) {
        this.owner = Objects.requireNonNull(owner, "Owner cannot be null");
        // A null manager gets a fresh, empty MultiCurrencyBalance, so balanceManager is never
        // null.
        this.balanceManager = balanceManager != null ? balanceManager : new MultiCurrencyBalance();
    }

    /**
     * Creates a new BankAccount for the specified player with a new MultiCurrencyBalance.
     *
     * @param owner The UUID of the account owner
     */
    public BankAccount(UUID owner) {
        this(owner, null);
    }

    /**
     * Gets the owner of this bank account.
     *
     * @return The UUID of the account owner
     */
    public UUID getOwner() {
        return owner;
    }

    /**
     * Gets the balance manager for multi-currency operations.
     *
     * @return The MultiCurrencyBalance instance
     */
    public MultiCurrencyBalance getBalanceManager() {
        return balanceManager;
    }

    /**
     * Deposits an amount of currency to the account.
     *
     * @param currencyId The currency ID
     * @param amount The amount to deposit
     * @return true if the deposit was successful, false otherwise
     */
    public boolean deposit(String currencyId, double amount) {
        return deposit(currencyId, amount, "bank:deposit");
    }

    /**
     * Deposits an amount of currency to the account with a source.
     *
     * @param currencyId The currency ID
     * @param amount The amount to deposit
     * @param source The source of the deposit
     * @return true if the deposit was successful, false otherwise
     */
    public boolean deposit(String currencyId, double amount, String source) {
        // Unknown currency ids are rejected before any balance changes.
        Currency currency = CurrencyRegistry.get(currencyId);
        if (currency == null) {
            return false;
        }

        // Validate amount
        if (amount <= 0) {
            return false;
        }

        // Get current balance before update
        double currentBalance = getBalance(currencyId);
        // Plain double arithmetic, so repeated deposits can build up floating-point rounding
        // error.
        double newBalance = currentBalance + amount;

        // Update balance directly with the exact amount
        setBalance(currencyId, newBalance);

        // Log the transaction
        EconomyLogEntry logEntry = new EconomyLogEntry(
            owner,
            null,
            currencyId,
            amount,
            newBalance,
            "BANK_DEPOSIT",
            source
        );
        EconomyLogManager.log(logEntry);

        // Create ledger entry for bank deposit
        LedgerEntry ledgerEntry = new LedgerEntry(
            currencyId,
            amount,
            "BANK_DEPOSIT",
            source
        );
        LedgerManager.add(owner, ledgerEntry);

        // Fire deposit event synchronously
        EconomyDepositEvent event = new EconomyDepositEvent(
            owner,
            amount,
            newBalance,
            source
        );
        // Runs listeners on the calling thread before returning true; an exception thrown by a
        // listener escapes after the balance has already changed.
        EconomyEventDispatcher.callEventSync(event);

        return true;
    }

    /**
     * Withdraws an amount of currency from the account.
     *
     * @param currencyId The currency ID
     * @param amount The amount to withdraw
     * @return true if the withdrawal was successful, false otherwise
     */
    public boolean withdraw(String currencyId, double amount) {
        return withdraw(currencyId, amount, "bank:withdrawal");
    }

    /**
     * Withdraws an amount of currency from the account with a source.
     *
     * @param currencyId The currency ID
     * @param amount The amount to withdraw
     * @param source The source of the withdrawal
     * @return true if the withdrawal was successful, false otherwise
     */
    public boolean withdraw(String currencyId, double amount, String source) {
        Currency currency = CurrencyRegistry.get(currencyId);
        if (currency == null) {
            return false;
        }

        // Validate amount
        if (amount <= 0) {
            return false;
        }

        // Check if has sufficient balance
        double currentBalance = getBalance(currencyId);
        // An overdraft is refused, never partially paid, so the balance cannot go below zero
        // through this path.
        if (currentBalance < amount) {
            return false;
        }

        // Update balance directly - withdrawal amount is what gets removed
        double newBalance = currentBalance - amount;
        setBalance(currencyId, newBalance);

        // Log the transaction
        EconomyLogEntry logEntry = new EconomyLogEntry(
            owner,
            null,
            currencyId,
            amount,
            newBalance,
            "BANK_WITHDRAW",
            source
        );
        EconomyLogManager.log(logEntry);

        // Create ledger entry for bank withdrawal
        LedgerEntry ledgerEntry = new LedgerEntry(
            currencyId,
            -amount,
            "BANK_WITHDRAW",
            source
        );
        LedgerManager.add(owner, ledgerEntry);

        // Fire withdrawal event synchronously
        EconomyWithdrawEvent event = new EconomyWithdrawEvent(
            owner,
            amount,
            newBalance,
            source
        );
        EconomyEventDispatcher.callEventSync(event);

        return true;
    }

    /**
     * Gets the balance for the specified currency.
     *
     * @param currencyId The currency ID
     * @return The balance for the currency
     */
    public double getBalance(String currencyId) {
        return balanceManager.getBalance(currencyId);
    }

    /**
     * Sets the balance for the specified currency.
     *
     * @param currencyId The currency ID
     * @param amount The amount to set
     */
    private void setBalance(String currencyId, double amount) {
        balanceManager.setBalance(currencyId, amount);
    }


    /**
     * Applies optional tax logic and credits bank interest to the account.
     *
     * @param currencyId The currency ID
     * @param interestAmount Interest amount before optional tax
     * @return true if interest credit was successful, false otherwise
     */
    public boolean payInterest(String currencyId, double interestAmount) {
        if (interestAmount <= 0) {
            return false;
        }

        // The tax is taken off before crediting. For example, 10.0 interest at a 20% tax deposits
        // 8.0 and records 2.0 as tax.
        double postTaxInterest = TaxManager.applyTax(
            currencyId,
            interestAmount,
            "bank_interest_tax",
            owner,
            "bank:interest"
        );

        // When all the interest is taxed away, postTaxInterest is 0, deposit refuses it and no
        // interest is recorded.
        return deposit(currencyId, postTaxInterest, "bank:interest");
    }

    /**
     * Transfers an amount of currency to another player's account.
     *
     * @param from The player transferring the currency
     * @param to The player receiving the currency
     * @param currencyId The currency ID
     * @param amount The amount to transfer
     * @return true if the transfer was successful, false otherwise
     */
    public boolean transfer(UUID from, UUID to, String currencyId, double amount) {
        // Validate from is the owner
        if (!from.equals(owner)) {
            return false;
        }

        // Validate to is not the owner (self-transfer)
        if (to == null || from.equals(to)) {
            return false;
        }

        // Validate amount
        if (amount <= 0) {
            return false;
        }

        // Get target's bank account
        BankAccount targetAccount = BankManager.get(to);
        if (targetAccount == null) {
            return false;
        }

        // Check if sender has sufficient balance
        if (getBalance(currencyId) < amount) {
            return false;
        }

        // Withdraw from sender
        boolean withdrawalSuccess = withdraw(currencyId, amount, "transfer_to:" + to);
        if (!withdrawalSuccess) {
            return false;
        }

        // Deposit to receiver
        boolean depositSuccess = targetAccount.deposit(currencyId, amount, "transfer_from:" + from);
        if (!depositSuccess) {
            // Rollback withdrawal if deposit fails
            deposit(currencyId, amount, "transfer_rollback");
            return false;
        }

        return true;
    }

    /**
     * Gets the CorePlayer for this account.
     *
     * @return The CorePlayer instance, or null if not found
     */
    private CorePlayer getCorePlayer() {
        return PlayerDataManager.get(owner);
    }
}
