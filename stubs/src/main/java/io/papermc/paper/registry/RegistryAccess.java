// Stand-in: Paper RegistryAccess (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.registry;

import java.util.List;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;

/** Gives access to the server's registries. */
public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Registry<Enchantment> enchantments = new Registry<>(List.of(Enchantment.values()), Enchantment::getKey);
    private final Registry<Biome> biomes = new Registry<>(List.of(Biome.values()), Biome::getKey);
    private final Registry<Attribute> attributes = new Registry<>(List.of(Attribute.values()), Attribute::getKey);

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        if (key == RegistryKey.ENCHANTMENT) return (Registry<T>) enchantments;
        if (key == RegistryKey.BIOME) return (Registry<T>) biomes;
        // Any other key gets the attribute registry in this stub; Paper looks up each key's own
        // registry.
        return (Registry<T>) attributes;
    }
}
