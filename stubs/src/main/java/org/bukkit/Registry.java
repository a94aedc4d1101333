// Stand-in: Bukkit Registry (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.Map;
import java.util.function.Function;

/** Keyed values of one kind. */
public final class Registry<T> {
    private final Map<NamespacedKey, T> byKey = new java.util.LinkedHashMap<>();
    private final Function<T, NamespacedKey> keyOf;

    public Registry(Iterable<T> values, Function<T, NamespacedKey> keyOf) {
        this.keyOf = keyOf;
        for (T t : values) byKey.put(keyOf.apply(t), t);
    }

    public T get(NamespacedKey key) { return key == null ? null : byKey.get(key); }

    public NamespacedKey getKeyOrThrow(T value) {
        NamespacedKey k = keyOf.apply(value);
        if (k == null) throw new IllegalArgumentException("No key for " + value);
        return k;
    }

    public java.util.Collection<T> values() { return byKey.values(); }
}
