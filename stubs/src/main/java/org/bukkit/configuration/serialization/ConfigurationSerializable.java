// Stand-in: Bukkit ConfigurationSerializable (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that can be stored in a configuration as a map. Implementations also offer
 * {@code public static X deserialize(Map<String, Object>)}, {@code valueOf(Map)} or a Map constructor.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
