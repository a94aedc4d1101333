/*
 * Captures one economy operation (who started it, who it touched, currency, amount, balance
 * afterwards, type and source) in final fields stamped with the creation time. Its toString gives
 * the single line that EconomyLogManager appends to the daily log file.
 */
package com.cyvivik.core.economy.logging;

import java.util.UUID;

/**
 * Immutable data holder for a single economy transaction log entry.
 */
public class EconomyLogEntry {
    
    private final long timestamp;
    private final UUID actor;              // Who initiated (null for SERVER/system)
    private final UUID target;             // Who was affected (for transfers)
    private final String currencyId;       // Which currency
    private final double amount;           // Transaction amount
    private final double resultingBalance; // Balance after transaction
    private final String type;             // Operation type
    private final String source;           // Source/reference
    
    public EconomyLogEntry(UUID actor, UUID target, String currencyId, 
                          double amount, double resultingBalance, 
                          String type, String source) {
        // Epoch milliseconds at construction, so the log shows when the entry object was built
        // rather than when it reached the file.
        this.timestamp = System.currentTimeMillis();
        this.actor = actor;
        this.target = target;
        this.currencyId = currencyId;
        this.amount = amount;
        this.resultingBalance = resultingBalance;
        this.type = type;
        this.source = source;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public UUID getActor() {
        return actor;
    }
    
    public UUID getTarget() {
        return target;
    }
    
    public String getCurrencyId() {
        return currencyId;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public double getResultingBalance() {
        return resultingBalance;
    }
    
    public String getType() {
        return type;
    }
    
    public String getSource() {
        return source;
    }
    
    /**
     * Format this entry as a log line.
     * Format: [timestamp] ACTOR -> TARGET | currency | amount | type | source | balance
     */
    @Override
    public String toString() {
        // Null or blank fields are replaced with fixed placeholders so every line keeps all eight
        // fields: a null actor prints SERVER, a null target prints N/A, and a blank currency, type
        // or source prints unknown, UNKNOWN or system.
        String actorStr = actor != null ? actor.toString() : "SERVER";
        String targetStr = target != null ? target.toString() : "N/A";
        String currency = (currencyId != null && !currencyId.isBlank()) ? currencyId : "unknown";
        String typeStr = (type != null && !type.isBlank()) ? type : "UNKNOWN";
        String sourceStr = (source != null && !source.isBlank()) ? source : "system";
        // NaN or infinite values print as 0.00 instead of NaN or Infinity; for example, amount
        // Double.NaN with balance 12.5 shows "| 0.00 |" and a final "| 12.50".
        double amt = Double.isFinite(amount) ? amount : 0.0;
        double bal = Double.isFinite(resultingBalance) ? resultingBalance : 0.0;
        
        // Both the amount and the balance are rounded to two decimals for display only, while the
        // getters return the full values.
        return String.format(
            "[%d] %s -> %s | %s | %.2f | %s | %s | %.2f",
            timestamp, actorStr, targetStr, currency, amt, typeStr, sourceStr, bal
        );
    }
}
