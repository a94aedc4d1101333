// Stand-in: Paper RegistryKey (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.registry;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;

/** Names a registry and the type it holds. */
public final class RegistryKey<T> {
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>();
    public static final RegistryKey<Biome> BIOME = new RegistryKey<>();
    public static final RegistryKey<Attribute> ATTRIBUTE = new RegistryKey<>();

    private RegistryKey() {
    }
}
