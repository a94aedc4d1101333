package com.cyvivik.core.economy.exchange;

/**
 * Represents a single currency exchange rate and fee.
 */
public class ExchangeRate {

    private final String fromCurrency;
    private final String toCurrency;
    private final double rate;
    private final double feePercent;

    public ExchangeRate(String fromCurrency, String toCurrency, double rate, double feePercent) {
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        // A negative rate is clamped to 0, which the calculation methods treat as producing no
        // output.
        this.rate = Math.max(0.0, rate);
        // The fee is clamped to [0, 100] so the fee multiplier stays between 0 and 1.
        this.feePercent = Math.max(0.0, Math.min(100.0, feePercent));
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public double getRate() {
        return rate;
    }

    public double getFeePercent() {
        return feePercent;
    }

    public boolean hasFee() {
        return feePercent > 0.0;
    }

    /**
     * Gets the converted output amount without applying the fee.
     */
    public double calculateRawOutput(double inputAmount) {
        // Non-positive input or rate yields 0 rather than a negative amount.
        if (inputAmount <= 0.0 || rate <= 0.0) {
            return 0.0;
        }
        return inputAmount * rate;
    }

    /**
     * Gets the final converted output amount after applying the fee.
     */
    public double calculateFinalOutput(double inputAmount) {
        double rawOutput = calculateRawOutput(inputAmount);
        if (rawOutput <= 0.0 || feePercent <= 0.0) {
            return rawOutput;
        }

        // A 100% fee gives a multiplier of 0, so the output is 0 and ExchangeManager rejects the
        // exchange.
        double feeMultiplier = 1.0 - (feePercent / 100.0);
        return rawOutput * feeMultiplier;
    }

    /**
     * Gets the fee amount included in calculateRawOutput().
     */
    public double calculateFeeAmount(double inputAmount) {
        // Unlike the other calculations this skips the input check, but a non-positive input still
        // gives 0 through calculateRawOutput.
        if (feePercent <= 0.0) {
            return 0.0;
        }

        double rawOutput = calculateRawOutput(inputAmount);
        return rawOutput * (feePercent / 100.0);
    }

    /**
     * Effective conversion multiplier for the provided amount, including fees.
     */
    public double getEffectiveRate(double inputAmount) {
        if (inputAmount <= 0.0) {
            return 0.0;
        }
        // Example: rate 2 and fee 10% give 1.8 for any positive input, since the fee is
        // proportional.
        return calculateFinalOutput(inputAmount) / inputAmount;
    }

    /**
     * Checks whether this exchange rate matches source and target currencies.
     */
    public boolean matches(String from, String to) {
        // Exact, case-sensitive and directional; callers must pass canonical IDs such as those
        // from resolveCurrencyId.
        return fromCurrency.equals(from) && toCurrency.equals(to);
    }

    @Override
    public String toString() {
        return String.format(
            "ExchangeRate{%s→%s, rate=%.4f, fee=%.2f%%}",
            fromCurrency,
            toCurrency,
            rate,
            feePercent
        );
    }
}
