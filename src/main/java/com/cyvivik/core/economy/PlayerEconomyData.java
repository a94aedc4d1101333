package com.cyvivik.core.economy;

import java.util.Map;

/**
 * A player's wallet: the per-currency balances EconomyManager caches and CurrencyDataStore saves
 * to data/currency/<uuid>.yml.
 */
public class PlayerEconomyData extends MultiCurrencyBalance {

    /**
     * True once the currency has an entry, even a zero one; CoreEconomy copies the legacy balance
     * in only while this is false.
     */
    public boolean hasBalance(String currencyId) {
        return balances.containsKey(currencyId);
    }

    /**
     * Replaces every balance with the loaded ones.
     */
    public void loadFromMap(Map<String, Double> loaded) {
        balances.clear();
        balances.putAll(loaded);
    }
}
