// Stand-in: Bukkit InvalidConfigurationException (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
