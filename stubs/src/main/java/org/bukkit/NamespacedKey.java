// Stand-in: Bukkit NamespacedKey (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** namespace:key identifier. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Both parts are only lowercased here, while Bukkit rejects characters outside its allowed
        // set with IllegalArgumentException.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public static NamespacedKey fromString(String value) {
        if (value == null || value.isEmpty()) return null;
        int i = value.indexOf(':');
        return i < 0 ? minecraft(value) : new NamespacedKey(i == 0 ? "minecraft" : value.substring(0, i), value.substring(i + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return asString().hashCode(); }

    @Override
    public String toString() { return asString(); }
}
