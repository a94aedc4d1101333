/*
 * Immutable result of an economy operation. A success carries the amount moved and the balance
 * after it, with no message; a failure carries only a message, with amount and balance left at
 * zero. getNewBalance returns the same value as getBalanceAfter.
 */
package com.cyvivik.core.economy;

public final class EconomyResponse {

    private final boolean success;
    private final String message;
    private final double amount;
    private final double balanceAfter;

    private EconomyResponse(boolean success, String message, double amount, double balanceAfter) {
        this.success = success;
        this.message = message;
        this.amount = amount;
        this.balanceAfter = balanceAfter;
    }

    public static EconomyResponse success(double amount, double balanceAfter) {
        return new EconomyResponse(true, null, amount, balanceAfter);
    }

    public static EconomyResponse failure(String message) {
        return new EconomyResponse(false, message, 0, 0);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalanceAfter() {
        return balanceAfter;
    }

    public double getNewBalance() {
        return balanceAfter;
    }
}
