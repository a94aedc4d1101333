// Stand-in: Bukkit PersistentDataType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.persistence;

/** How a value is stored in a persistent data container. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
    /**
     * Stored as Boolean here; Bukkit stores a byte.
     */
    PersistentDataType<Byte, Boolean> BOOLEAN = new Simple<>(Boolean.class);

    Class<C> getComplexType();

    /** A type whose values the container keeps as they are. */
    final class Simple<P, C> implements PersistentDataType<P, C> {
        private final Class<C> type;

        Simple(Class<C> type) { this.type = type; }

        @Override public Class<C> getComplexType() { return type; }
    }
}
