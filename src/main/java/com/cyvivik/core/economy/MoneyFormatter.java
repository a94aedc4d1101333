package com.cyvivik.core.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Formats currency amounts for display with consistent symbol formatting.
 * Supports multi-currency formatting with colors and symbols.
 */
public final class MoneyFormatter {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * One shared instance. DecimalFormat is not thread-safe, so concurrent calls to these methods
     * can corrupt output.
     */
    private static final DecimalFormat DECIMAL_FORMAT;

    static {
        // Uses US-locale symbols so the decimal separator is always a period; the grouping
        // separator is fixed to a comma.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(',');
        DECIMAL_FORMAT = new DecimalFormat("#,##0.00", symbols);
        DECIMAL_FORMAT.setGroupingUsed(true);
    }

    private MoneyFormatter() {
    }

    /**
     * Formats a monetary amount with the default currency symbol.
     * e.g., 1234.50 → "⛁ 1,234.50" (in gold color)
     *
     * @param amount The amount to format
     * @return Formatted Component with currency styling
     */
    public static Component format(double amount) {
        String formattedAmount = DECIMAL_FORMAT.format(amount);
        return MINI_MESSAGE.deserialize("<gold><bold>⛁</bold> " + formattedAmount + "</gold>");
    }

    /**
     * Formats a monetary amount as a plain string (no colors).
     *
     * @param amount The amount to format
     * @return Formatted string without colors
     */
    public static String formatRaw(double amount) {
        String formattedAmount = DECIMAL_FORMAT.format(amount);
        return "⛁ " + formattedAmount;
    }

    /**
     * Formats a monetary amount with a specific currency's symbol and color.
     * @param amount The amount to format
     * @param currencyId The currency ID to use for formatting
     * @return Formatted Component with currency styling
     */
    public static Component format(double amount, String currencyId) {
        Currency currency = null;
        if (currencyId != null && !currencyId.isEmpty()) {
            currency = CurrencyRegistry.get(currencyId);
        }
        if (currency == null) {
            currency = CurrencyRegistry.getPrimary();
        }
        if (currency == null) {
            return format(amount);
        }

        // Create formatter with correct decimal places for this currency
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(',');
        StringBuilder pattern = new StringBuilder("#,##0");
        if (currency.getDecimalPlaces() > 0) {
            pattern.append('.');
            for (int i = 0; i < currency.getDecimalPlaces(); i++) {
                pattern.append('0');
            }
        }
        DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
        df.setGroupingUsed(true);

        String formattedAmount = df.format(amount);
        // The color format uses {amount} and {symbol} placeholders and is then parsed as
        // MiniMessage, so tags in the symbol are also parsed.
        String formatted = currency.getColorFormat()
                .replace("{amount}", formattedAmount)
                .replace("{symbol}", currency.getSymbol());
        return MINI_MESSAGE.deserialize(formatted);
    }

    /**
     * Formats a monetary amount with custom style tags placed before the number.
     *
     * @param amount       The amount to format
     * @param customStyle  Custom MiniMessage style tags
     * @return Formatted Component with custom styling
     */
    public static Component formatWithStyle(double amount, String customStyle) {
        String formattedAmount = DECIMAL_FORMAT.format(amount);
        // customStyle is inserted raw into the MiniMessage string, inside the gold tag.
        return MINI_MESSAGE.deserialize("<gold><bold>⛁</bold> " + (customStyle != null ? customStyle : "") + formattedAmount + "</gold>");
    }

    /**
     * Formats just the amount without the currency symbol.
     *
     * @param amount The amount to format
     * @return Formatted Component with just the number
     */
    public static Component formatAmountOnly(double amount) {
        String formattedAmount = DECIMAL_FORMAT.format(amount);
        return Component.text(formattedAmount, NamedTextColor.GOLD);
    }
}
