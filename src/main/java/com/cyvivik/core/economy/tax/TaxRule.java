package com.cyvivik.core.economy.tax;

/**
 * Represents a tax rule with percentage calculation and optional currency filtering.
 */
public class TaxRule {

    private final String id;
    private final boolean enabled;
    private final double percent;
    private final String currencyId;

    /**
     * Create a tax rule.
     *
     * @param id The unique identifier for this rule
     * @param enabled Whether this rule is enabled
     * @param percent The tax percentage (e.g., 2.0 for 2%)
     * @param currencyId The currency ID this rule applies to (null for all currencies)
     */
    public TaxRule(String id, boolean enabled, double percent, String currencyId) {
        this.id = id;
        this.enabled = enabled;
        // Out-of-range config is clamped: 150 becomes 100 and -5 becomes 0, so the tax never
        // exceeds the amount.
        this.percent = Math.max(0, Math.min(100, percent)); // Clamp to 0-100%
        this.currencyId = currencyId;
    }

    /**
     * Get the rule ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Check if this rule is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the tax percentage.
     */
    public double getPercent() {
        return percent;
    }

    /**
     * Get the currency ID this rule applies to (null for all).
     */
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * Check if this rule applies to a specific currency.
     */
    public boolean appliesToCurrency(String targetCurrency) {
        // A rule with no currency matches every currency; otherwise the match is exact and
        // case-sensitive.
        return currencyId == null || currencyId.equals(targetCurrency);
    }

    /**
     * Calculate the tax amount for a given gross amount.
     */
    public double calculateTax(double amount) {
        // Disabled, zero-rate and non-positive amounts all yield no tax.
        if (!enabled || percent <= 0 || amount <= 0) {
            return 0.0;
        }
        // Percent is a whole-number percentage: 2.0 on 50 gives 1.0.
        return amount * (percent / 100.0);
    }

    /**
     * Calculate the amount after tax is deducted.
     */
    public double calculateAfterTax(double amount) {
        return amount - calculateTax(amount);
    }

    @Override
    public String toString() {
        return String.format("TaxRule{id='%s', enabled=%s, percent=%.2f%%, currency='%s'}",
            id, enabled, percent, currencyId != null ? currencyId : "ALL");
    }
}
