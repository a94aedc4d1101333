package com.cyvivik.core.economy;

import java.util.UUID;

/**
 * Contract for all economy backends.
 *
 * <p>Custom providers implement this interface and are installed by
 * passing an instance to {@link EconomyManager#setProvider}.</p>
 */
public interface EconomyProvider {
    /**
     * Returns the player's balance for the primary/default currency.
     */
    double getBalance(UUID playerId);

    /**
     * Returns the player's balance for a specific currency.
     * Defaults to reading from the primary/default currency.
     */
    default double getBalance(UUID playerId, String currencyId) {
        // Providers that ignore currency return the primary balance for any currency id.
        return getBalance(playerId);
    }

    EconomyResponse deposit(UUID playerId, double amount);

    default EconomyResponse deposit(UUID playerId, double amount, String currencyId) {
        return deposit(playerId, amount);
    }

    /**
     * The reason is dropped by default, and the call delegates down to the two-argument deposit.
     */
    default EconomyResponse deposit(UUID playerId, String currencyId, double amount, String reason) {
        return deposit(playerId, amount, currencyId);
    }

    EconomyResponse withdraw(UUID playerId, double amount);

    default EconomyResponse withdraw(UUID playerId, double amount, String currencyId) {
        return withdraw(playerId, amount);
    }

    /**
     * With the default chain, currencyId and reason both reach only withdraw(playerId, amount).
     */
    default EconomyResponse withdraw(UUID playerId, String currencyId, double amount, String reason) {
        return withdraw(playerId, amount, currencyId);
    }

    boolean has(UUID playerId, double amount);

    default boolean has(UUID playerId, double amount, String currencyId) {
        return has(playerId, amount);
    }

    default boolean isEnabled() {
        return true;
    }
}
