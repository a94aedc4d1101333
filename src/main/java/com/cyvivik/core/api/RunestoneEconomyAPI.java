package com.cyvivik.core.api;

import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.MultiCurrencyEconomy;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Static convenience facade for economy operations.
 *
 * <p>All methods delegate to the registered {@link EconomyProvider}.</p>
 *
 * <p>Usage example:
 * <pre>
 * // Get balance for a specific currency
 * double coins = RunestoneEconomyAPI.getBalance(playerUuid, "coins");
 *
 * // Deposit to a currency
 * RunestoneEconomyAPI.deposit(playerUuid, "coins", 100.0, "quest-reward");
 *
 * // Withdraw from a currency
 * RunestoneEconomyAPI.withdraw(playerUuid, "gems", 5.0, "shop-purchase");
 * </pre>
 * </p>
 */
public class RunestoneEconomyAPI {

    /**
     * Returns the registered economy provider.
     *
     * @return the active {@link EconomyProvider}
     */
    public static EconomyProvider getProvider() {
        return EconomyManager.getProvider();
    }

    /**
     * Returns the registered economy provider after validating the currency.
     *
     * @param currencyId the currency to validate
     * @return the active {@link EconomyProvider}
     * @throws IllegalArgumentException if currencyId doesn't exist
     */
    public static EconomyProvider getProvider(String currencyId) {
        // The core provider handles all currencies; the id is only validated here.
        if (!CurrencyRegistry.exists(currencyId)) {
            // This mirrors validateCurrency; the returned provider is the same one that
            // getProvider() returns.
            throw new IllegalArgumentException("Currency '" + currencyId + "' does not exist");
        }
        return EconomyManager.getProvider();
    }

    /**
     * Gets a player's balance in a specific currency.
     *
     * @param playerId the player UUID
     * @param currencyId the currency ID (e.g., "coins", "gems")
     * @return the player's balance in the specified currency
     * @throws IllegalArgumentException if currencyId doesn't exist
     */
    public static double getBalance(UUID playerId, String currencyId) {
        validateCurrency(currencyId);
        // The currency is validated before the provider is asked, so an unknown id throws instead
        // of returning a balance.
        return getProvider().getBalance(playerId, currencyId);
    }

    /**
     * Deposits an amount into a player's balance.
     *
     * @param playerId the player UUID
     * @param currencyId the currency ID
     * @param amount the amount to deposit (must be positive)
     * @param source the source/reason for the transaction
     * @return the transaction response
     * @throws IllegalArgumentException if currencyId doesn't exist or amount is not positive
     */
    public static EconomyResponse deposit(UUID playerId, String currencyId, double amount, String source) {
        validateCurrency(currencyId);
        // Zero, negative and NaN are handled differently: NaN fails the check amount <= 0 and gets
        // through.
        if (amount <= 0) {
            throw new IllegalArgumentException("Deposit amount must be positive");
        }

        EconomyProvider provider = getProvider();
        // Only the multi-currency provider receives the source; the basic provider is passed the
        // currency id in its place.
        if (provider instanceof MultiCurrencyEconomy) {
            return ((MultiCurrencyEconomy) provider).deposit(playerId, currencyId, amount, source);
        }
        // Fallback to basic provider with currencyId
        return provider.deposit(playerId, amount, currencyId);
    }

    /**
     * Withdraws an amount from a player's balance.
     *
     * @param playerId the player UUID
     * @param currencyId the currency ID
     * @param amount the amount to withdraw (must be positive)
     * @param source the source/reason for the transaction
     * @return the transaction response
     * @throws IllegalArgumentException if currencyId doesn't exist or amount is not positive
     */
    public static EconomyResponse withdraw(UUID playerId, String currencyId, double amount, String source) {
        validateCurrency(currencyId);
        if (amount <= 0) {
            throw new IllegalArgumentException("Withdraw amount must be positive");
        }

        EconomyProvider provider = getProvider();
        if (provider instanceof MultiCurrencyEconomy) {
            return ((MultiCurrencyEconomy) provider).withdraw(playerId, currencyId, amount, source);
        }
        // Fallback to basic provider with currencyId
        return provider.withdraw(playerId, amount, currencyId);
    }

    /**
     * Transfers an amount from one player to another.
     *
     * @param from the sender UUID
     * @param to the recipient UUID
     * @param currencyId the currency ID
     * @param amount the amount to transfer (must be positive)
     * @param source the source/reason for the transaction
     * @throws IllegalArgumentException if currencyId doesn't exist or amount is not positive
     * @throws IllegalStateException if the transfer, or the fallback withdrawal or deposit, fails
     */
    public static void transfer(UUID from, UUID to, String currencyId, double amount, String source) {
        validateCurrency(currencyId);
        if (amount <= 0) {
            throw new IllegalArgumentException("Transfer amount must be positive");
        }

        EconomyProvider provider = getProvider();
        // A failed multi-currency transfer reaches the caller as an exception, like the fallback.
        if (provider instanceof MultiCurrencyEconomy) {
            EconomyResponse result = ((MultiCurrencyEconomy) provider).transfer(from, to, currencyId, amount, source);
            if (!result.isSuccess()) {
                throw new IllegalStateException("Transfer failed: " + result.getMessage());
            }
        } else {
            // Fallback: withdraw from one, deposit to other
            EconomyResponse withdrawResult = provider.withdraw(from, amount, currencyId);
            // If the withdrawal fails nothing else happens and the caller gets an exception.
            if (withdrawResult.isSuccess()) {
                EconomyResponse depositResult = provider.deposit(to, amount, currencyId);
                // A failed deposit triggers a refund to the sender, and the caller is told
                // whether that refund succeeded.
                if (!depositResult.isSuccess()) {
                    // Refund on failure
                    EconomyResponse refundResult = provider.deposit(from, amount, currencyId);
                    throw new IllegalStateException(refundResult.isSuccess()
                            ? "Transfer deposit failed; amount refunded"
                            : "Transfer deposit failed; refund failed");
                }
            } else {
                throw new IllegalStateException("Transfer withdrawal failed");
            }
        }
    }

    /**
     * Gets all available currencies.
     *
     * @return map of currency IDs to Currency objects
     */
    public static Map<String, Currency> getCurrencies() {
        return CurrencyRegistry.getAll();
    }

    /**
     * Gets all registered currency IDs.
     *
     * @return collection of currency IDs
     */
    public static Collection<String> getCurrencyIds() {
        // This returns the key view of the registry map, whatever that map allows.
        return CurrencyRegistry.getAll().keySet();
    }

    /**
     * Gets the primary/default currency.
     *
     * @return the primary currency
     */
    public static Currency getPrimaryCurrency() {
        return CurrencyRegistry.getPrimary();
    }

    /**
     * Checks if a currency exists.
     *
     * @param currencyId the currency ID to check
     * @return true if the currency is registered
     */
    public static boolean currencyExists(String currencyId) {
        return CurrencyRegistry.exists(currencyId);
    }

    /**
     * Formats an amount with the appropriate currency symbol.
     *
     * @param amount     the amount to format
     * @param currencyId the currency ID
     * @return a formatted Component with the currency symbol
     */
    public static Component format(double amount, String currencyId) {
        validateCurrency(currencyId);
        return MoneyFormatter.format(amount, currencyId);
    }

    private static void validateCurrency(String currencyId) {
        // Lookup is delegated to CurrencyRegistry, so case and null handling follow its rules.
        if (!CurrencyRegistry.exists(currencyId)) {
            throw new IllegalArgumentException("Currency '" + currencyId + "' does not exist");
        }
    }
}
