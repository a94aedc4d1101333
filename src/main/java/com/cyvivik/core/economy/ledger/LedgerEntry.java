/*
 * Holds one balance change as final fields set only in the constructor, stamped with the creation
 * time, and renders them as text for display.
 */
package com.cyvivik.core.economy.ledger;

/**
 * Single ledger entry representing a player balance change.
 * Immutable data class.
 */
public class LedgerEntry {
    
    private final long timestamp;
    private final String currencyId;
    private final double amount;
    private final String type;
    private final String source; // Where the transaction came from
    
    public LedgerEntry(String currencyId, double amount, String type, String source) {
        // Epoch milliseconds taken when the entry is built; no constructor accepts a time from the
        // caller.
        this.timestamp = System.currentTimeMillis();
        this.currencyId = currencyId;
        this.amount = amount;
        this.type = type;
        this.source = source;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public String getCurrencyId() {
        return currencyId;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public String getType() {
        return type;
    }
    
    public String getSource() {
        return source;
    }
    
    public String getDescription() {
        // Underscores become spaces and the result is lower-cased, so type ADMIN_GRANT with source
        // shop gives "admin grant via shop"; a null type throws NullPointerException, while a null
        // source prints as "null".
        return type.replace("_", " ").toLowerCase() + " via " + source;
    }
    
    @Override
    public String toString() {
        // Amount is rounded to two decimals, so 3.456 prints as 3.46.
        return String.format(
            "[%d] %s %.2f | %s | %s",
            timestamp, currencyId, amount, type, source
        );
    }
}
