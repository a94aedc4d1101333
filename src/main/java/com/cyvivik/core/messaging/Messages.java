package com.cyvivik.core.messaging;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Uses the fixed Prefix enum, independent of the configurable global prefix and per-category
 * settings in MessageFormatter.
 */
public final class Messages {

    private Messages() {}

    // --- Player Component Methods ---
    public static void sendInfo(Player player, Component component) {
        send(player, Prefix.INFO, component);
    }

    public static void sendSuccess(Player player, Component component) {
        send(player, Prefix.SUCCESS, component);
    }

    public static void sendError(Player player, Component component) {
        send(player, Prefix.ERROR, component);
    }

    // --- CommandSender Component Methods ---
    public static void sendInfo(CommandSender sender, Component component) {
        send(sender, Prefix.INFO, component);
    }

    public static void sendSuccess(CommandSender sender, Component component) {
        send(sender, Prefix.SUCCESS, component);
    }

    public static void sendError(CommandSender sender, Component component) {
        send(sender, Prefix.ERROR, component);
    }

    // --- Core Component Method ---
    public static void send(Audience audience, Prefix prefix, Component component) {
        // The prefix comes first and always carries its own trailing space.
        Component formattedMessage = Component.text()
                .append(prefix.getComponent())
                .append(component)
                .build();

        audience.sendMessage(formattedMessage);
    }
    
    // --- Utility Parser ---

    /**
     * Parses a MiniMessage-formatted string into an Adventure Component.
     * @param message The string to parse, e.g., "<bold>Hello!</bold>"
     * @return A Component for use in sending messages.
     */
    public static Component parse(String message) {
        return MiniMessageUtil.parse(message);
    }

    // --- CommandSender String Methods ---
    /**
     * Sends a message to any command sender using the default info prefix.
     * @param sender The recipient of the message.
     * @param message The string to send.
     */
    public static void send(CommandSender sender, String message) {
        // Plain send defaults to the INFO prefix.
        send(sender, Prefix.INFO, message);
    }

    public static void sendInfo(CommandSender sender, String message) {
        send(sender, Prefix.INFO, message);
    }

    public static void sendSuccess(CommandSender sender, String message) {
        send(sender, Prefix.SUCCESS, message);
    }

    public static void sendError(CommandSender sender, String message) {
        send(sender, Prefix.ERROR, message);
    }

    // --- Player Helper Methods ---

    public static void send(Player player, String message) {
        send(player, Prefix.INFO, message);
    }

    public static void sendInfo(Player player, String message) {
        send(player, Prefix.INFO, message);
    }

    public static void sendSuccess(Player player, String message) {
        send(player, Prefix.SUCCESS, message);
    }

    public static void sendError(Player player, String message) {
        send(player, Prefix.ERROR, message);
    }

    public static void sendDebug(CommandSender sender, String message) {
        send(sender, Prefix.DEBUG, message);
    }

    public static void sendSystem(CommandSender sender, String message) {
        send(sender, Prefix.SYSTEM, message);
    }

    // --- Core Sending Method for Strings ---

    /**
     * The core string-sending method.
     * It combines a prefix and a message and sends it to the audience.
     * @param audience The recipient.
     * @param prefix The prefix object to use.
     * @param message The string message to send.
     */
    public static void send(Audience audience, Prefix prefix, String message) {
        // String messages go through ColorUtil rather than MiniMessageUtil, unlike parse().
        Component formattedMessage = Component.text()
                .append(prefix.getComponent())
                .append(ColorUtil.format(message))
                .build();

        audience.sendMessage(formattedMessage);
    }
}
