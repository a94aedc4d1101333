/*
 * Defines a mutable Bukkit event through which listeners can change or waive the tax amount for a
 * transaction, plus an enum of the transaction kinds that can be taxed. The event returns the
 * enclosing class's static HandlerList from both of its handler methods.
 */
package com.cyvivik.core.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom events for tax collection operations.
 */
public class TaxEvents {
    
    /**
     * TaxAppliedEvent declares no list of its own, so this is the only list it uses.
     */
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Fired when a tax is applied to a transaction.
     * Listeners may modify the taxed amount or mark it exempt.
     */
    public static class TaxAppliedEvent extends Event {
        private final UUID playerId;
        private final String currencyId;
        private double amountTaxed;
        private final TaxType taxType;
        private final String transactionSource;
        private boolean exempt;
        
        public TaxAppliedEvent(UUID playerId, String currencyId, double amountTaxed, TaxType taxType, String transactionSource) {
            this.playerId = playerId;
            this.currencyId = currencyId;
            this.amountTaxed = amountTaxed;
            this.taxType = taxType;
            this.transactionSource = transactionSource;
            this.exempt = false;
        }
        
        public UUID getPlayerId() { return playerId; }
        public String getCurrencyId() { return currencyId; }
        public double getAmountTaxed() { return amountTaxed; }
        public void setAmountTaxed(double amountTaxed) { 
            // Negative values throw. Zero is accepted and makes isExempt report true.
            if (amountTaxed < 0) throw new IllegalArgumentException("Tax amount cannot be negative");
            this.amountTaxed = amountTaxed; 
        }
        public TaxType getTaxType() { return taxType; }
        public String getTransactionSource() { return transactionSource; }
        /**
         * This returns true if the flag is set or the amount is exactly 0.0, so setAmountTaxed(0)
         * exempts without touching the flag.
         */
        public boolean isExempt() { return exempt || amountTaxed == 0.0; }
        public void setExempt(boolean exempt) { 
            this.exempt = exempt;
            // Clearing the flag does not restore the amount. After setExempt(true) then
            // setExempt(false), isExempt stays true until a positive amount is set.
            if (exempt) this.amountTaxed = 0.0;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    public enum TaxType {
        PAY,
        INTEREST,
        AUCTION,
        SHOP,
        EXCHANGE,
        CUSTOM
    }
}
