package com.cyvivik.core.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One balance per currency id, as held by a bank account; a currency never set reads as 0.
 */
public class MultiCurrencyBalance {

    /**
     * Concurrent, because balances change on the main thread while saves copy them from other
     * threads.
     */
    protected final Map<String, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(String currencyId) {
        // A missing currency reads 0.0 without adding an entry, so PlayerEconomyData.hasBalance
        // stays false.
        return balances.getOrDefault(currencyId, 0.0);
    }

    public void setBalance(String currencyId, double amount) {
        // ConcurrentHashMap rejects null keys and values, so a null currency id throws
        // NullPointerException.
        balances.put(currencyId, amount);
    }

    /**
     * Returns a copy, so a caller may call setBalance while iterating it.
     */
    public Map<String, Double> getAllBalances() {
        return new HashMap<>(balances);
    }
}
