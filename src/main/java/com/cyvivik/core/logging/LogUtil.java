package com.cyvivik.core.logging;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.messaging.ColorUtil;
import com.cyvivik.core.messaging.Prefix;

import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Logging utility for RunestoneCore plugin.
 * 
 * <p>
 * Provides structured logging with automatic prefix management.
 * Messages are dropped until {@link #init(RunestoneCore)} has been called.
 * 
 */
public final class LogUtil {

    // Private constructor to prevent instantiation
    private LogUtil() {
    }

    /**
     * Holds null until init is called; every logging path checks it and silently drops the message
     * while it is null.
     */
    private static JavaPlugin plugin;
    /**
     * One shared serializer turns the prefixed component into plain text, so color and formatting
     * never reach the console log.
     */
    private static final PlainTextComponentSerializer PLAIN_SERIALIZER = PlainTextComponentSerializer.plainText();
    /**
     * Volatile so a toggle made on one thread is seen by logging calls on other threads without
     * extra locking.
     */
    private static volatile boolean debugEnabled = false;

    /**
     * Initializes the logging utility with the plugin reference.
     *
     * @param plugin the plugin instance for logger access
     */
    public static void init(RunestoneCore plugin) {
        // Calling init again replaces the reference; later messages go to the newest plugin's
        // logger.
        LogUtil.plugin = plugin;
    }

    /**
     * Enables or disables debug logging.
     *
     * @param enabled whether debug logging should be enabled
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Checks if debug logging is enabled.
     *
     * @return true if debug logging is enabled
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Logs an informational message.
     * <p>
     * Automatically prepends the [INFO] prefix and formats with color codes.
     * </p>
     *
     * @param message the message to log
     */
    public static void info(String message) {
        logWithPrefix(Prefix.INFO, message, Level.INFO);
    }

    /**
     * Logs a warning message.
     * <p>
     * Automatically prepends the [WARN] prefix and formats with color codes.
     * </p>
     *
     * @param message the warning message to log
     */
    public static void warn(String message) {
        logWithPrefix(Prefix.WARN, message, Level.WARNING);
    }

    /**
     * Logs a warning message (alias for warn).
     * <p>
     * Automatically prepends the [WARN] prefix and formats with color codes.
     * </p>
     *
     * @param message the warning message to log
     */
    public static void warning(String message) {
        // Same behaviour as warn, including dropping the message before init.
        warn(message);
    }

    /**
     * Logs an error message.
     * <p>
     * Automatically prepends the [ERROR] prefix and formats with color codes.
     * </p>
     *
     * @param message the error message to log
     */
    public static void error(String message) {
        logWithPrefix(Prefix.ERROR, message, Level.SEVERE);
    }
    
    /**
     * Logs an error message with an exception.
     * <p>
     * Automatically prepends the [ERROR] prefix and formats with color codes.
     * The throwable is preserved and logged with the message.
     * </p>
     *
     * @param message the error message to log
     * @param throwable the exception to log
     */
    public static void error(String message, Throwable throwable) {
        // Builds the same prefix-plus-message text as logWithPrefix, but passes the throwable so
        // the logger records its stack trace too.
        if (plugin != null) {
            Component formattedMessage = Component.text()
                .append(Prefix.ERROR.getComponent())
                .append(ColorUtil.format(message))
                .build();
            String plainMessage = PLAIN_SERIALIZER.serialize(formattedMessage);
            plugin.getLogger().log(Level.SEVERE, plainMessage, throwable);
        }
    }

    /**
     * Logs a warning message with an exception.
     * <p>
     * Automatically prepends the [WARN] prefix and formats with color codes.
     * The throwable is preserved and logged with the message.
     * </p>
     *
     * @param message the warning message to log
     * @param throwable the exception to log
     */
    public static void warn(String message, Throwable throwable) {
        if (plugin != null) {
            Component formattedMessage = Component.text()
                .append(Prefix.WARN.getComponent())
                .append(ColorUtil.format(message))
                .build();
            String plainMessage = PLAIN_SERIALIZER.serialize(formattedMessage);
            plugin.getLogger().log(Level.WARNING, plainMessage, throwable);
        }
    }

    /**
     * Logs a debug message (only if debug mode is enabled).
     * <p>
     * Automatically prepends the [DEBUG] prefix and formats with color codes.
     * Only logs if debug mode is enabled.
     * </p>
     *
     * @param message the debug message to log
     */
    public static void debug(String message) {
        // Checked before any formatting, so a disabled debug call costs no component building or
        // serialization.
        if (!debugEnabled) {
            return;
        }
        // Logged at FINE, which the logger only emits if its own level allows it, even when debug
        // is enabled here.
        logWithPrefix(Prefix.DEBUG, message, Level.FINE);
    }

    /**
     * Logs a debug message with an exception (only if debug mode is enabled).
     * <p>
     * Automatically prepends the [DEBUG] prefix and formats with color codes.
     * The throwable is preserved and logged with the message.
     * Only logs if debug mode is enabled.
     * </p>
     *
     * @param message the debug message to log
     * @param throwable the exception to log
     */
    public static void debug(String message, Throwable throwable) {
        // The debug flag is checked before the plugin reference, so with debug off nothing happens
        // even after init.
        if (!debugEnabled) {
            return;
        }
        if (plugin != null) {
            Component formattedMessage = Component.text()
                .append(Prefix.DEBUG.getComponent())
                .append(ColorUtil.format(message))
                .build();
            String plainMessage = PLAIN_SERIALIZER.serialize(formattedMessage);
            plugin.getLogger().log(Level.FINE, plainMessage, throwable);
        }
    }

    /**
     * Internal method to log messages with prefix and formatting.
     * <p>
     * This method handles the common logic for all logging levels, ensuring
     * consistent formatting.
     * </p>
     *
     * @param prefix  the prefix to prepend
     * @param message the message to log
     * @param level   the Java logging level
     */
    private static void logWithPrefix(Prefix prefix, String message, Level level) {
        // Prefix first, then the color-formatted message; both end up as one plain line after
        // serialization.
        if (plugin != null) {
            Component formattedMessage = Component.text()
                .append(prefix.getComponent())
                .append(ColorUtil.format(message))
                .build();

            String plainMessage = PLAIN_SERIALIZER.serialize(formattedMessage);
            plugin.getLogger().log(level, plainMessage);
        }
    }
}
