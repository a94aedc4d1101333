package com.cyvivik.core.messaging;

import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeType;

import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Utility class for replacing placeholders in message strings.
 * Supports various placeholder formats and Player object placeholders.
 */
public class PlaceholderEngine {
    
    /**
     * Matches tags such as <player_name>; the replacement methods below use plain string replace
     * and do not use it.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("<([a-zA-Z0-9_]+)>");
    
    private PlaceholderEngine() {
        // Utility class - no instances
    }

    /**
     * Replace placeholders in a message using the provided placeholder map
     * @param message The message string with placeholders like <player_name>
     * @param placeholders Map of placeholder keys to values
     * @return Message with placeholders replaced
     */
    public static String replacePlaceholders(String message, Map<String, String> placeholders) {
        // Returns the input unchanged, including null, when there is nothing to substitute.
        if (message == null || message.isEmpty() || placeholders == null || placeholders.isEmpty()) {
            return message;
        }
        
        String result = message;
        
        // Replace each placeholder
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String placeholder = "<" + entry.getKey() + ">";
            // A null value removes the placeholder rather than inserting "null".
            String replacement = entry.getValue() != null ? entry.getValue() : "";
            // Replacement is sequential, so a value containing another <key> may be substituted
            // again by a later entry.
            result = result.replace(placeholder, replacement);
        }
        
        return result;
    }
    
    /**
     * Replace common Player-related placeholders
     * @param message The message string
     * @param player The player object to extract information from
     * @return Message with player placeholders replaced
     */
    public static String replacePlayerPlaceholders(String message, Player player) {
        if (message == null || message.isEmpty() || player == null) {
            return message;
        }
        
        String playerName = player.getName();
        // Display name is serialised with section-sign codes, so it may not render as intended
        // inside MiniMessage text.
        String displayName = LegacyComponentSerializer.legacySection().serialize(player.displayName());
        // Truncated toward zero; 19.7 health shows as 19.
        int playerHealth = (int) player.getHealth();
        int maxHealth = resolveMaxHealthPlaceholderValue(player);
        String worldName = player.getWorld().getName();
        String uuid = player.getUniqueId().toString();
        
        return message
                .replace("<player>", playerName)
                .replace("<displayname>", displayName)
                .replace("<uuid>", uuid)
                .replace("<world>", worldName)
                .replace("<health>", String.valueOf(playerHealth))
                .replace("<max_health>", String.valueOf(maxHealth));
    }

    private static int resolveMaxHealthPlaceholderValue(Player player) {
        if (player == null) {
            // Assumes 20 as the standard base maximum health.
            return 20;
        }

        try {
            // The combat service takes precedence over the vanilla attribute when it is registered
            // and returns a finite value.
            CombatStatsProvider combatStatsProvider = Bukkit.getServicesManager().load(CombatStatsProvider.class);
            if (combatStatsProvider != null) {
                double resolvedMaxHealth = combatStatsProvider.getResolvedStat(player, AttributeType.HEALTH);
                if (Double.isFinite(resolvedMaxHealth)) {
                    return (int) Math.floor(resolvedMaxHealth);
                }
            }
        } catch (Throwable ignored) {
            // Fall through to vanilla value when service resolution is unavailable.
        }

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double fallbackMaxHealth = maxHealth != null ? maxHealth.getValue() : 20.0;
        // Infinite or NaN values fall back to 20 so the placeholder never prints "Infinity" or
        // "NaN".
        if (!Double.isFinite(fallbackMaxHealth)) {
            fallbackMaxHealth = 20.0;
        }
        return (int) Math.floor(fallbackMaxHealth);
    }
    
    /**
     * Replace common OfflinePlayer-related placeholders
     * @param message The message string
     * @param offlinePlayer The offline player object
     * @return Message with player placeholders replaced
     */
    public static String replaceOfflinePlayerPlaceholders(String message, OfflinePlayer offlinePlayer) {
        if (message == null || message.isEmpty() || offlinePlayer == null) {
            return message;
        }
        
        // Players that never joined may have no name, shown as "Unknown".
        String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
        String uuid = offlinePlayer.getUniqueId().toString();
        
        return message
                .replace("<player>", playerName)
                .replace("<uuid>", uuid);
    }
    
    /**
     * Replace numeric placeholders commonly used in messages
     * @param message The message string
     * @param amount Numeric amount
     * @param balance Current balance
     * @return Message with numeric placeholders replaced
     */
    public static String replaceNumericPlaceholders(String message, double amount, double balance) {
        if (message == null || message.isEmpty()) {
            return message;
        }
        
        return message
                .replace("<amount>", String.valueOf(amount))
                .replace("<balance>", String.valueOf(balance))
                .replace("<formatted_amount>", formatNumber(amount))
                .replace("<formatted_balance>", formatNumber(balance));
    }
    
    /**
     * Format a number for display (removes unnecessary decimal places)
     * @param number The number to format
     * @return Formatted number string
     */
    private static String formatNumber(double number) {
        // Whole numbers lose the decimal: 5.0 gives "5", 5.456 gives "5.46"; values outside the
        // long range compare unequal and use two decimals.
        if (number == (long) number) {
            return String.valueOf((long) number);
        } else {
            // Uses the default locale, so the decimal separator may be a comma.
            return String.format("%.2f", number);
        }
    }
    
    /**
     * Process a message with all common Player placeholders and custom placeholders
     * @param message The message string
     * @param player The player object
     * @param placeholders Additional custom placeholders
     * @return Message with all placeholders processed
     */
    public static String processMessage(String message, Player player, Map<String, String> placeholders) {
        String result = message;
        
        // Process player placeholders first
        if (player != null) {
            result = replacePlayerPlaceholders(result, player);
        }
        
        // Process custom placeholders
        if (placeholders != null && !placeholders.isEmpty()) {
            result = replacePlaceholders(result, placeholders);
        }
        
        return result;
    }
}
