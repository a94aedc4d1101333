// Stand-in: Bukkit PlayerInventory (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * 41 slots: 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand.
 * The held slot is one of the hotbar slots.
 */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(Object holder) {
        super(holder, 41, Component.text("Inventory"), org.bukkit.event.inventory.InventoryType.PLAYER);
    }

    @Override protected int storageSize() { return 36; }

    @Override
    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), 36); }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Any number is stored as the held slot, whereas Bukkit throws IllegalArgumentException for a
     * slot outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getBoots() { return getItem(36); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setBoots(ItemStack item) { setItem(36, item); }

    public ItemStack[] getArmorContents() { return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()}; }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items == null || i >= items.length ? null : items[i]);
    }

    public ItemStack[] getExtraContents() { return new ItemStack[] {getItem(40)}; }

    public void setExtraContents(ItemStack[] items) { setItem(40, items == null || items.length == 0 ? null : items[0]); }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> -1;
        };
    }

    public ItemStack getItem(EquipmentSlot slot) {
        int i = slotOf(slot);
        return i < 0 ? orAir(null) : orAir(getItem(i));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        int i = slotOf(slot);
        if (i >= 0) setItem(i, item);
    }
}
