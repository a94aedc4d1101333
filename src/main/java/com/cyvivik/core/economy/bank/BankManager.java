/*
 * Provides a facade over the core bank system in com.cyvivik.core.economy.BankManager, exposed
 * both through a singleton instance and through static methods. The static methods forward
 * directly to the core manager. The instance methods take a bank name, parse it as the owner's
 * UUID and act on that owner's loaded account. Balance reads and transfers use the primary
 * currency from CurrencyRegistry, falling back to the id "gold" when none is registered. Each
 * successful change is followed by a core save call whose returned future is not awaited.
 */
package com.cyvivik.core.economy.bank;

import com.cyvivik.core.economy.BankAccount;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Legacy BankManager facade.
 *
 * This retains the old API surface while delegating storage and persistence to
 * the core bank system in {@link com.cyvivik.core.economy.BankManager}.
 */
@Deprecated
public class BankManager {

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance never
     * returns null.
     */
    private static final BankManager INSTANCE = new BankManager();
    /**
     * Declared volatile so that a true written by init on one thread is visible to isInitialized
     * on another.
     */
    private volatile boolean initialized;

    private BankManager() {}

    public static BankManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        if (initialized) {
            return true;
        }

        // Falls back to probing the core manager; any Throwable from the probe, errors included,
        // becomes false instead of propagating.
        try {
            return com.cyvivik.core.economy.BankManager.getAll() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static BankAccount get(UUID playerId) {
        return com.cyvivik.core.economy.BankManager.get(playerId);
    }

    public static BankAccount create(UUID playerId) {
        return com.cyvivik.core.economy.BankManager.create(playerId);
    }

    /**
     * Save a player's bank account.
     */
    public static CompletableFuture<Void> save(UUID playerId) {
        return com.cyvivik.core.economy.BankManager.save(playerId);
    }

    /**
     * Load a player's bank account.
     */
    public static CompletableFuture<BankAccount> load(UUID playerId) {
        return com.cyvivik.core.economy.BankManager.load(playerId);
    }

    public static Map<UUID, BankAccount> getAll() {
        return com.cyvivik.core.economy.BankManager.getAll();
    }

    /**
     * Clear all loaded bank accounts.
     */
    public static void clear() {
        com.cyvivik.core.economy.BankManager.clear();
    }

    /**
     * The bankName argument is not used; accounts are keyed by owner alone, so any non-null owner
     * is passed to core create and the method returns true.
     */
    @Deprecated
    public boolean createBank(String bankName, UUID owner) {
        if (owner == null) {
            return false;
        }
        com.cyvivik.core.economy.BankManager.create(owner);
        return true;
    }

    @Deprecated
    public boolean deleteBank(String bankName) {
        // Returns false when the name is null, blank or not a UUID, or when no account is loaded
        // for that owner.
        UUID ownerId = parseOwnerId(bankName);
        if (ownerId == null) {
            return false;
        }

        BankAccount account = com.cyvivik.core.economy.BankManager.get(ownerId);
        if (account == null) {
            return false;
        }

        // Legacy delete: zero every balance instead of removing the account.
        for (String currencyId : account.getBalanceManager().getAllBalances().keySet()) {
            account.getBalanceManager().setBalance(currencyId, 0.0);
        }

        // The save future is not awaited, so true only means the balances were zeroed in memory.
        com.cyvivik.core.economy.BankManager.save(ownerId);
        return true;
    }

    @Deprecated
    public BankAccount getBank(String bankName) {
        UUID ownerId = parseOwnerId(bankName);
        if (ownerId == null) {
            return null;
        }
        return com.cyvivik.core.economy.BankManager.get(ownerId);
    }

    @Deprecated
    public boolean bankExists(String bankName) {
        return getBank(bankName) != null;
    }

    @Deprecated
    public BigDecimal getBankBalance(String bankName) {
        BankAccount account = getBank(bankName);
        if (account == null) {
            return BigDecimal.ZERO;
        }

        Currency primaryCurrency = CurrencyRegistry.getPrimary();
        String currencyId = primaryCurrency != null ? primaryCurrency.getId() : "gold";
        // BigDecimal.valueOf uses the double's shortest string form, so a balance of 12.5 becomes
        // exactly 12.5 rather than a long binary expansion.
        return BigDecimal.valueOf(account.getBalance(currencyId));
    }

    @Deprecated
    public boolean depositToBank(String bankName, BigDecimal amount) {
        // Rejects null, zero and negative amounts before any lookup; for example, 0 or -5 returns
        // false.
        if (amount == null || amount.signum() <= 0) {
            return false;
        }

        UUID ownerId = parseOwnerId(bankName);
        if (ownerId == null) {
            return false;
        }

        BankAccount account = com.cyvivik.core.economy.BankManager.get(ownerId);
        if (account == null) {
            return false;
        }

        Currency primaryCurrency = CurrencyRegistry.getPrimary();
        String currencyId = primaryCurrency != null ? primaryCurrency.getId() : "gold";
        // The amount is narrowed to double, which is the type BankAccount.deposit takes here.
        boolean success = account.deposit(currencyId, amount.doubleValue());
        if (success) {
            // Persists only after a successful deposit, because a failed deposit leaves nothing
            // new to save.
            com.cyvivik.core.economy.BankManager.save(ownerId);
        }
        return success;
    }

    @Deprecated
    public boolean withdrawFromBank(String bankName, BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) {
            return false;
        }

        UUID ownerId = parseOwnerId(bankName);
        if (ownerId == null) {
            return false;
        }

        BankAccount account = com.cyvivik.core.economy.BankManager.get(ownerId);
        if (account == null) {
            return false;
        }

        Currency primaryCurrency = CurrencyRegistry.getPrimary();
        String currencyId = primaryCurrency != null ? primaryCurrency.getId() : "gold";
        // Whether the withdrawal succeeds is decided by BankAccount.withdraw; this method only
        // passes that result on and saves when it is true.
        boolean success = account.withdraw(currencyId, amount.doubleValue());
        if (success) {
            com.cyvivik.core.economy.BankManager.save(ownerId);
        }
        return success;
    }

    /**
     * Bank names must be the UUID string of the owner. A null or blank name, or one that
     * UUID.fromString rejects (for example "abc"), yields null, so callers return false or null
     * instead of throwing.
     */
    private UUID parseOwnerId(String bankName) {
        if (bankName == null || bankName.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(bankName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
