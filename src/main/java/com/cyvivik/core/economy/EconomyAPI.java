package com.cyvivik.core.economy;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Core economy API for managing player balances
 */
public interface EconomyAPI {

    /**
     * Get a player's balance
     * @param playerId UUID of the player
     * @return BigDecimal balance
     */
    BigDecimal getBalance(UUID playerId);

    /**
     * Set a player's balance
     * @param playerId UUID of the player
     * @param amount New balance amount
     * @return true if successful, false otherwise
     */
    boolean setBalance(UUID playerId, BigDecimal amount);

    /**
     * Deposit money into a player's balance
     * @param playerId UUID of the player
     * @param amount Amount to deposit
     * @return true if successful, false otherwise
     */
    boolean deposit(UUID playerId, BigDecimal amount);

    /**
     * Withdraw money from a player's balance
     * @param playerId UUID of the player
     * @param amount Amount to withdraw
     * @return true if successful, false otherwise
     */
    boolean withdraw(UUID playerId, BigDecimal amount);

    /**
     * Transfer money between players
     * @param from UUID of the sender
     * @param to UUID of the receiver
     * @param amount Amount to transfer
     * @return true if successful, false otherwise
     */
    boolean transfer(UUID from, UUID to, BigDecimal amount);

    /**
     * Check if a player has sufficient funds
     * @param playerId UUID of the player
     * @param amount Amount to check
     * @return true if player has sufficient funds
     */
    boolean hasFunds(UUID playerId, BigDecimal amount);

    /**
     * Get the currency name
     * @return Currency name
     */
    String getCurrencyName();

    /**
     * Get the currency symbol
     * @return Currency symbol
     */
    String getCurrencySymbol();

    /**
     * Format an amount as a string with currency symbol
     * @param amount Amount to format
     * @return Formatted string
     */
    String format(BigDecimal amount);

    /**
     * Check if economy is enabled
     * @return true if economy is enabled
     */
    boolean isEnabled();
}
