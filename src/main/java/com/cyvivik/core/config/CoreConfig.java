package com.cyvivik.core.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Main configuration access point for RunestoneCore.
 * Provides simplified access to the ConfigManager.
 */
public final class CoreConfig {
    
    /**
     * Static facade with no instances. Every call delegates to ConfigManager.
     */
    private CoreConfig() {}
    
    /**
     * Gets a string value from the configuration.
     * 
     * @param path The configuration path
     * @return The string value or empty string if not found
     */
    public static String getString(String path) {
        // A missing path gives "", not null, so callers test for emptiness instead of null.
        return ConfigManager.getString(path, "");
    }
    
    /**
     * Gets a boolean value from the configuration.
     * 
     * @param path The configuration path
     * @return The boolean value or false if not found
     */
    public static boolean getBoolean(String path) {
        // A missing key reads as false, so any feature flag read through this overload is off by
        // default.
        return ConfigManager.getBoolean(path, false);
    }
    
    /**
     * Gets an integer value from the configuration.
     * 
     * @param path The configuration path
     * @return The integer value or 0 if not found
     */
    public static int getInt(String path) {
        // A missing key reads as 0. Callers that divide by or size things from this value must
        // handle zero, or use the overload that takes a default.
        return ConfigManager.getInt(path, 0);
    }
    
    /**
     * Gets a double value from the configuration.
     * 
     * @param path The configuration path
     * @return The double value or 0.0 if not found
     */
    public static double getDouble(String path) {
        return ConfigManager.getDouble(path, 0.0);
    }
    
    /**
     * Gets a string value from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The string value or default if not found
     */
    public static String getString(String path, String defaultValue) {
        return ConfigManager.getString(path, defaultValue);
    }
    
    /**
     * Gets a boolean value from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The boolean value or default if not found
     */
    public static boolean getBoolean(String path, boolean defaultValue) {
        return ConfigManager.getBoolean(path, defaultValue);
    }
    
    /**
     * Gets an integer value from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The integer value or default if not found
     */
    public static int getInt(String path, int defaultValue) {
        return ConfigManager.getInt(path, defaultValue);
    }
    
    /**
     * Gets a double value from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The double value or default if not found
     */
    public static double getDouble(String path, double defaultValue) {
        return ConfigManager.getDouble(path, defaultValue);
    }
    
    /**
     * Gets a string list from the configuration.
     * 
     * @param path The configuration path
     * @return The string list or empty list if not found
     */
    public static List<String> getStringList(String path) {
        // Lists go through the routed lookup, unlike the scalar getters. List.of() is immutable,
        // so callers must copy it before adding to it.
        return ConfigManager.getStringListRouted(path, List.of());
    }
    
    /**
     * Gets a string list from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The string list or default if not found
     */
    public static List<String> getStringList(String path, List<String> defaultValue) {
        // The caller's default is passed through unchanged and is returned as-is when the path is
        // absent.
        return ConfigManager.getStringListRouted(path, defaultValue);
    }
    
    /**
     * Gets the data folder for the plugin.
     * 
     * @return The data folder
     */
    public static File getDataFolder() {
        return ConfigManager.getDataFolder();
    }
    
    /**
     * Gets a configuration section as a ConfigurationSection object.
     * 
     * @param path The configuration path
     * @return The ConfigurationSection or null if not found
     */
    public static ConfigurationSection getSection(String path) {
        // This can return null, so check the result before calling methods on the section.
        return ConfigManager.getSection(path);
    }
    
    /**
     * Gets a long value from the configuration with default.
     * 
     * @param path The configuration path
     * @param defaultValue The default value if not found
     * @return The long value or default if not found
     */
    public static long getLong(String path, long defaultValue) {
        // There is no long overload without a default, so callers must always supply one.
        return ConfigManager.getLong(path, defaultValue);
    }
}
