/*
 * Holds an immutable description of one currency: its id, display name, symbol, primary flag,
 * decimal places, start amount and a MiniMessage template. format fills the template's {amount}
 * and {symbol} placeholders and parses the result into a Component. Equality and hashing use only
 * the id, so two instances with the same id but different settings are treated as equal.
 */
package com.cyvivik.core.economy;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Represents a currency type with its properties
 */
public class Currency {

    private final String id;
    private final String displayName;
    private final String symbol;
    private final boolean primary;
    private final int decimalPlaces;
    private final double defaultStartAmount;
    private final String colorFormat;

    public Currency(String id, String displayName, String symbol, boolean primary,
                   int decimalPlaces, double defaultStartAmount, String colorFormat) {
        // Id, display name and symbol are required. colorFormat is not checked here, but format
        // calls replace on it, so format needs it non-null.
        this.id = Objects.requireNonNull(id, "Currency id cannot be null");
        this.displayName = Objects.requireNonNull(displayName, "Display name cannot be null");
        this.symbol = Objects.requireNonNull(symbol, "Symbol cannot be null");
        this.primary = primary;
        this.decimalPlaces = decimalPlaces;
        this.defaultStartAmount = defaultStartAmount;
        this.colorFormat = colorFormat;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public double getDefaultStartAmount() {
        return defaultStartAmount;
    }

    public String getColorFormat() {
        return colorFormat;
    }

    /**
     * Format an amount with this currency
     */
    public Component format(double amount) {
        MiniMessage miniMessage = MiniMessage.miniMessage();
        // decimalPlaces builds the pattern: 2 gives "%.2f", so 3.456 becomes "3.46". String.format
        // uses the default locale, so the decimal separator can differ.
        String formattedAmount = String.format("%." + decimalPlaces + "f", amount);
        // Placeholders are filled before MiniMessage parsing. "<gold>{symbol}{amount}" with symbol
        // "$" and 3.456 becomes "<gold>$3.46".
        String formatted = colorFormat.replace("{amount}", formattedAmount).replace("{symbol}", symbol);
        return miniMessage.deserialize(formatted);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Currency other = (Currency) obj;
        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
