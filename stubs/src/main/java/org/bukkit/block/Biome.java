// Stand-in: Bukkit Biome (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block;

import org.bukkit.NamespacedKey;

/** A biome, known by its key. */
public final class Biome {
    public static final Biome PLAINS = new Biome("plains");
    public static final Biome DESERT = new Biome("desert");
    public static final Biome FOREST = new Biome("forest");
    public static final Biome NETHER_WASTES = new Biome("nether_wastes");
    public static final Biome THE_END = new Biome("the_end");

    private final NamespacedKey key;

    private Biome(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
    public NamespacedKey key() { return key; }

    /**
     * Only five biomes exist in this stub, while Bukkit lists every registered biome.
     */
    public static Biome[] values() { return new Biome[] {PLAINS, DESERT, FOREST, NETHER_WASTES, THE_END}; }

    @Override public String toString() { return key.getKey().toUpperCase(java.util.Locale.ROOT); }
}
