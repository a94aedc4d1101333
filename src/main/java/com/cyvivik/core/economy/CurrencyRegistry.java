package com.cyvivik.core.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Registry for all currencies in the economy system
 */
public class CurrencyRegistry {
    
    /**
     * Static, shared, unsynchronized map; callers must keep access on one thread.
     */
    private static final Map<String, Currency> currencies = new HashMap<>();
    
    private CurrencyRegistry() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Load currencies from configuration
     */
    public static void loadFromConfig(ConfigurationSection currenciesConfig) {
        // Reload replaces everything; a null section leaves the registry empty.
        currencies.clear();
        
        if (currenciesConfig == null) {
            return;
        }
        
        for (String currencyId : currenciesConfig.getKeys(false)) {
            ConfigurationSection currencyConfig = currenciesConfig.getConfigurationSection(currencyId);
            if (currencyConfig == null) {
                continue;
            }
            
            // Config keys are stored unchanged, but CoreEconomy looks ids up lowercased, so
            // mixed-case keys cannot be resolved there.
            String id = currencyId;
            String displayName = currencyConfig.getString("display", id);
            String symbol = currencyConfig.getString("symbol", "⛁");
            boolean primary = currencyConfig.getBoolean("primary", false);
            int decimalPlaces = currencyConfig.getInt("decimals", 2);
            double defaultStartAmount = currencyConfig.getDouble("start", 0.0);
            String colorFormat = currencyConfig.getString("color", "<gold>{symbol}{amount}");
            
            Currency currency = new Currency(id, displayName, symbol, primary, 
                                           decimalPlaces, defaultStartAmount, colorFormat);
            currencies.put(id, currency);
        }
    }
    
    /**
     * Get a currency by its ID
     */
    public static Currency get(String id) {
        return currencies.get(id);
    }
    
    /**
     * Get all registered currencies
     */
    public static Map<String, Currency> getAll() {
        // Returns a copy; changes to it do not affect the registry.
        return new HashMap<>(currencies);
    }
    
    /**
     * Get the primary currency
     */
    public static Currency getPrimary() {
        return currencies.values().stream()
                .filter(Currency::isPrimary)
                .findFirst()
                .orElse(null);
    }
    
    /**
     * Check if a currency exists
     */
    public static boolean exists(String id) {
        return currencies.containsKey(id);
    }
    
    /**
     * Add a currency to the registry
     */
    public static void addCurrency(Currency currency) {
        Objects.requireNonNull(currency, "Currency cannot be null");
        // Replaces any currency already registered under the same id.
        currencies.put(currency.getId(), currency);
    }
    
    /**
     * Remove a currency from the registry
     */
    public static Currency removeCurrency(String id) {
        return currencies.remove(id);
    }
    
    /**
     * Clear all currencies
     */
    public static void clear() {
        currencies.clear();
    }
    
    /**
     * Get the number of registered currencies
     */
    public static int size() {
        return currencies.size();
    }
}
