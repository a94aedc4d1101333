package com.cyvivik.core.economy;

import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages bank accounts for all players.
 */
public class BankManager {

    private static final Map<UUID, BankAccount> accounts = new ConcurrentHashMap<>();

    private BankManager() {
        // Static manager, no instances
    }

    /**
     * Initializes the bank manager from the cached player data.
     */
    public static void init() {
        // Pre-load bank balances from CorePlayer
        for (CorePlayer corePlayer : PlayerDataManager.getAllCachedPlayers().values()) {
            if (corePlayer == null) {
                continue; // Defensive: skip null entries
            }

            Map<String, Double> bankBalances = corePlayer.getBankBalances();
            if (bankBalances != null && !bankBalances.isEmpty()) {
                // Create bank account for player
                UUID playerId = corePlayer.getUuid();
                // Only players who have a non-empty bank balance map get an account at startup.
                BankAccount account = accounts.computeIfAbsent(playerId, BankAccount::new);

                // Load bank balances into account
                for (Map.Entry<String, Double> entry : bankBalances.entrySet()) {
                    Double balance = entry.getValue();
                    if (balance != null) {
                        // Currency keys are passed through as stored, without checking them
                        // against CurrencyRegistry.
                        account.getBalanceManager().setBalance(entry.getKey(), balance);
                    }
                }
            }
        }
    }

    /**
     * Gets a bank account by player UUID.
     *
     * @param playerId The player's UUID
     * @return The BankAccount instance, or null if not found
     */
    public static BankAccount get(UUID playerId) {
        return accounts.get(playerId);
    }

    /**
     * Creates a new bank account for a player.
     *
     * @param playerId The player's UUID
     * @return The newly created BankAccount instance
     */
    public static BankAccount create(UUID playerId) {
        return accounts.computeIfAbsent(playerId, BankAccount::new);
    }

    /**
     * Saves a bank account to storage.
     *
     * @param playerId The player's UUID
     * @return CompletableFuture that completes when the save is done
     */
    public static CompletableFuture<Void> save(UUID playerId) {
        BankAccount account = accounts.get(playerId);
        if (account == null) {
            return CompletableFuture.completedFuture(null);
        }

        CorePlayer corePlayer = getCorePlayer(playerId);
        if (corePlayer == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Sync bank account balances to CorePlayer
        Map<String, Double> allBalances = account.getBalanceManager().getAllBalances();
        // The CorePlayer is updated before the asynchronous save, so a failed save still leaves
        // the in-memory player holding these balances.
        corePlayer.setBankBalances(allBalances);

        // Save CorePlayer
        return PlayerDataManager.save(corePlayer)
            .thenRun(() -> {
                for (Map.Entry<String, Double> entry : allBalances.entrySet()) {
                    CurrencyRegistry.get(entry.getKey());
                }
            })
            .exceptionally(ex -> {
                return null;
            });
    }

    /**
     * Loads a bank account from storage.
     *
     * @param playerId The player's UUID
     * @return CompletableFuture containing the loaded BankAccount, or null if not found
     */
    public static CompletableFuture<BankAccount> load(UUID playerId) {
        return PlayerDataManager.load(playerId)
            .thenApply(corePlayer -> {
                if (corePlayer == null) {
                    return null;
                }

                // Create or get bank account
                BankAccount account = accounts.computeIfAbsent(playerId, BankAccount::new);

                // First clear all existing balances
                for (String currencyId : account.getBalanceManager().getAllBalances().keySet()) {
                    // Currencies missing from storage are set to zero rather than removed, so
                    // stale amounts are not kept.
                    account.getBalanceManager().setBalance(currencyId, 0.0);
                }

                // Then load bank balances from CorePlayer
                Map<String, Double> bankBalances = corePlayer.getBankBalances();
                if (bankBalances != null && !bankBalances.isEmpty()) {
                    for (Map.Entry<String, Double> entry : bankBalances.entrySet()) {
                        Double balance = entry.getValue();
                        if (balance != null) {
                            account.getBalanceManager().setBalance(entry.getKey(), balance);
                        }
                    }
                }

                return account;
            });
    }

    /**
     * Gets the CorePlayer for a UUID.
     *
     * @param playerId The player's UUID
     * @return The CorePlayer instance, or null if not found
     */
    private static CorePlayer getCorePlayer(UUID playerId) {
        return PlayerDataManager.get(playerId);
    }

    /**
     * Gets all bank accounts.
     *
     * @return A copy of all accounts
     */
    public static Map<UUID, BankAccount> getAll() {
        // A copy is returned so that callers can iterate without seeing concurrent changes.
        return new HashMap<>(accounts);
    }

    /**
     * Clears all bank accounts.
     */
    public static void clear() {
        accounts.clear();
    }
}
