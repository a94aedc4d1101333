// Stand-in: Bukkit EntityEquipment (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

/** What a living entity wears and holds (backed by its inventory). */
public class EntityEquipment {
    private final PlayerInventory store;

    public EntityEquipment(PlayerInventory store) { this.store = store; }

    public ItemStack getItemInMainHand() { return store.getItemInMainHand(); }
    public ItemStack getItemInOffHand() { return store.getItemInOffHand(); }
    public void setItemInMainHand(ItemStack item) { store.setItemInMainHand(item); }
    public ItemStack getHelmet() { return store.getHelmet(); }
    public ItemStack getChestplate() { return store.getChestplate(); }
    public ItemStack getLeggings() { return store.getLeggings(); }
    public ItemStack getBoots() { return store.getBoots(); }
    public void setHelmet(ItemStack item) { store.setHelmet(item); }
    public ItemStack[] getArmorContents() { return store.getArmorContents(); }
    public ItemStack getItem(EquipmentSlot slot) { return store.getItem(slot); }
    public void setItem(EquipmentSlot slot, ItemStack item) { store.setItem(slot, item); }
}
