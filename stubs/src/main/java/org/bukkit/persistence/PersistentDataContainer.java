// Stand-in: Bukkit PersistentDataContainer (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/** Key -> value data attached to items and entities. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The type argument is ignored and the value is stored as given; Bukkit converts the value to
     * its primitive form through the type.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    /**
     * A stored value of another type is converted when it is a number, and otherwise gives null,
     * while Bukkit throws IllegalArgumentException when the value cannot be read as the asked
     * type.
     */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v == null ? null : convert(v, type.getComplexType());
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v == null ? def : v;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && convert(v, type.getComplexType()) != null;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public Set<NamespacedKey> getKeys() { return values.keySet(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    /** Values read back from YAML come as Integer/Long/Double/String; bring them to the asked type. */
    private static <C> C convert(Object v, Class<C> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof Number n) {
            Object out = type == Integer.class ? Integer.valueOf(n.intValue())
                    : type == Long.class ? Long.valueOf(n.longValue())
                    : type == Byte.class ? Byte.valueOf(n.byteValue())
                    : type == Double.class ? Double.valueOf(n.doubleValue())
                    : type == Boolean.class ? Boolean.valueOf(n.intValue() != 0) : null;
            return out == null ? null : type.cast(out);
        }
        return null;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.asString(), v));
        return out;
    }

    public static PersistentDataContainer fromMap(Map<String, Object> map) {
        PersistentDataContainer c = new PersistentDataContainer();
        map.forEach((k, v) -> c.values.put(NamespacedKey.fromString(k), v));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
