/*
 * Defines one synchronous Bukkit event that describes a finished currency exchange. It records who
 * converted, between which currency ids, the amounts going in, coming out and taken as a fee, and
 * the configured rate. The nested event has no HandlerList of its own. It returns the enclosing
 * class's static list from both getHandlers and getHandlerList.
 */
package com.cyvivik.core.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom events for currency exchange operations.
 */
public class ExchangeEvents {
    
    /**
     * CurrencyExchangeEvent returns this list from both of its handler methods, so listeners for
     * that event register here.
     */
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Fired when a currency exchange is completed.
     */
    public static class CurrencyExchangeEvent extends Event {
        private final UUID playerId;
        private final String fromCurrency;
        private final String toCurrency;
        private final double inputAmount;
        private final double outputAmount;
        private final double feeAmount;
        private final double exchangeRate;
        
        public CurrencyExchangeEvent(UUID playerId, String fromCurrency, String toCurrency, 
                                   double inputAmount, double outputAmount, double feeAmount, double exchangeRate) {
            this.playerId = playerId;
            this.fromCurrency = fromCurrency;
            this.toCurrency = toCurrency;
            this.inputAmount = inputAmount;
            this.outputAmount = outputAmount;
            this.feeAmount = feeAmount;
            this.exchangeRate = exchangeRate;
        }
        
        public UUID getPlayerId() { return playerId; }
        public String getFromCurrency() { return fromCurrency; }
        public String getToCurrency() { return toCurrency; }
        public double getInputAmount() { return inputAmount; }
        public double getOutputAmount() { return outputAmount; }
        public double getFeeAmount() { return feeAmount; }
        public double getExchangeRate() { return exchangeRate; }
        
        /**
         * Gets the effective exchange rate as output divided by input.
         */
        public double getEffectiveRate() {
            // The rate is derived from the amounts rather than from the stored exchangeRate, so
            // fees show up in it: 100 in and 95 out gives 0.95. An input of zero or below returns
            // 0.0 instead of dividing.
            return inputAmount <= 0.0 ? 0.0 : outputAmount / inputAmount;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
