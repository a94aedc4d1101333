// Stand-in: Bukkit ItemMeta (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, enchantments, flags and persistent data of an item. */
public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component name);

    boolean hasDisplayName();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasLore();

    PersistentDataContainer getPersistentDataContainer();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    boolean hasEnchants();

    boolean hasEnchant(Enchantment enchantment);

    int getEnchantLevel(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    void setUnbreakable(boolean unbreakable);

    boolean isUnbreakable();

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    ItemMeta clone();
}
