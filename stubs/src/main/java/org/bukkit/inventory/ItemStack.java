// Stand-in: Bukkit ItemStack (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount and meta. getItemMeta hands out a copy; setItemMeta stores one. */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? standin.Meta.forMaterial(type) : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !((standin.Meta) meta).isEmpty(); }

    /**
     * This always reports success, even when the meta does not suit the material, whereas Bukkit
     * returns false when the meta cannot be applied to the item's type.
     */
    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : value.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** The name shown for this stack: its custom name, else the material's name in words. */
    public Component displayName() {
        // With no custom name, the text is built from the enum name, so DIAMOND_SWORD gives
        // "Diamond Sword"; Paper uses the game's translated item name instead.
        if (meta != null && meta.hasDisplayName()) return meta.displayName();
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.text(sb.toString());
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMeta metaOrNull() { return hasItemMeta() ? meta : null; }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", ((standin.Meta) meta).toMap());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) type = Material.STONE;
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (map.get("meta") instanceof Map<?, ?> m) {
            stack.meta = standin.Meta.fromMap(type, (Map<String, Object>) m);
        }
        return stack;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
