/*
 * Keeps the server's own balance for each registered currency and changes it through deposits and
 * withdrawals. Both check the currency id and reject amounts that are not positive. Each
 * successful change writes an EconomyLogEntry tagged TREASURY_DEPOSIT or TREASURY_WITHDRAW with
 * the amount and the new balance, then writes an info log line. Reads go through getBalance, which
 * floors the stored value at zero, so getAllBalances returns clamped copies while toString prints
 * the raw map. The nested calls to getBalance take the treasury's lock again, which Java's
 * reentrant monitors allow.
 */
package com.cyvivik.core.economy.treasury;

import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one balance per currency id in a plain HashMap; its methods synchronize on the treasury,
 * as saves and loads run on a pool thread beside game-thread deposits and withdrawals.
 */
public class ServerTreasury {
    
    /**
     * Seeded with zero for each currency known to CurrencyRegistry at construction or reset. Ids
     * registered later have no entry until their first deposit and read as zero until then.
     */
    private final Map<String, Double> balances;
    
    public ServerTreasury() {
        this.balances = new HashMap<>();
        initializeDefaultBalances();
    }
    

    private void initializeDefaultBalances() {
        CurrencyRegistry.getAll().keySet().forEach(currencyId -> 
            balances.put(currencyId, 0.0)
        );
    }
    

    public synchronized double getBalance(String currencyId) {
        validateCurrency(currencyId);
        // Floors at zero, so a stored negative value reads as 0.0.
        return Math.max(0.0, balances.getOrDefault(currencyId, 0.0));
    }
    

    public synchronized boolean deposit(String currencyId, double amount, String source) {
        validateCurrency(currencyId);
        
        if (amount <= 0) {
            throw new IllegalArgumentException("Deposit amount must be positive");
        }
        
        // Example: a stored 10.0 plus a deposit of 5.5 stores 15.5, and the log entry carries
        // amount 5.5 with balance 15.5.
        double currentBalance = getBalance(currencyId);
        double newBalance = currentBalance + amount;
        
        balances.put(currencyId, newBalance);
        
        // Log the deposit
        EconomyLogEntry logEntry = new EconomyLogEntry(
            null,
            null,
            currencyId,
            amount,
            newBalance,
            "TREASURY_DEPOSIT",
            source
        );
        EconomyLogManager.log(logEntry);
        
        LogUtil.info("Treasury deposit: " + amount + " " + currencyId + " (source: " + source + ")");
        return true;
    }
    

    public synchronized boolean withdraw(String currencyId, double amount, String source) {
        validateCurrency(currencyId);
        
        if (amount <= 0) {
            throw new IllegalArgumentException("Withdraw amount must be positive");
        }
        
        double currentBalance = getBalance(currencyId);
        
        // Example: with a balance of 50, a request for 80 logs a warning and returns false,
        // leaving the balance unchanged; a request for 30 stores 20.
        if (currentBalance < amount) {
            LogUtil.warn("Treasury withdrawal failed: insufficient funds (" + 
                        currentBalance + " < " + amount + " " + currencyId + ")");
            return false;
        }
        
        double newBalance = currentBalance - amount;
        balances.put(currencyId, newBalance);
        
        // Log the withdrawal
        EconomyLogEntry logEntry = new EconomyLogEntry(
            null,
            null,
            currencyId,
            amount,
            newBalance,
            "TREASURY_WITHDRAW",
            source
        );
        EconomyLogManager.log(logEntry);
        
        LogUtil.info("Treasury withdrawal: " + amount + " " + currencyId + " (purpose: " + source + ")");
        return true;
    }
    

    /**
     * Not synchronized itself; the withdrawal takes the treasury lock. The source is prefixed with
     * transfer_to_player: so the log entry records the purpose.
     */
    public boolean transferToPlayer(UUID playerId, String currencyId, double amount, String source) {
        if (withdraw(currencyId, amount, "transfer_to_player:" + source)) {
            // Only withdraws from the treasury; the player is not credited here
            LogUtil.info("Transferred " + amount + " " + currencyId + " from treasury to player " + playerId);
            return true;
        }
        return false;
    }
    

    public synchronized Map<String, Double> getAllBalances() {
        Map<String, Double> copy = new HashMap<>();
        // Each value is read through getBalance, so the copy holds clamped amounts and each id is
        // checked against the registry again.
        balances.forEach((currency, balance) -> copy.put(currency, getBalance(currency)));
        return copy;
    }
    

    public synchronized void reset() {
        // Clearing first drops ids that are no longer registered before the zero seeding runs.
        balances.clear();
        initializeDefaultBalances();
        LogUtil.info("Treasury balances reset to defaults");
    }
    

    private void validateCurrency(String currencyId) {
        if (!CurrencyRegistry.exists(currencyId)) {
            throw new IllegalArgumentException("Currency '" + currencyId + "' does not exist");
        }
    }
    
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServerTreasury{");
        // Prints raw stored values to two decimals in HashMap iteration order, for example
        // gold=12.50, gems=0.00.
        balances.forEach((currency, balance) -> 
            sb.append(currency).append("=").append(String.format("%.2f", balance)).append(", ")
        );
        if (!balances.isEmpty()) {
            sb.setLength(sb.length() - 2); // Remove last ", "
        }
        sb.append("}");
        return sb.toString();
    }
}
