// Stand-in: Bukkit Inventory (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A fixed number of item slots with an optional holder and title. */
public class Inventory implements Iterable<ItemStack> {
    private final Object holder;
    private final ItemStack[] contents;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private final InventoryType type;

    public Inventory(Object holder, int size, Component title) {
        this(holder, size, title, InventoryType.CHEST);
    }

    /**
     * Any positive size is accepted here for every type, whereas Bukkit's inventory creation
     * rejects chest sizes that are not a multiple of 9 between 9 and 54.
     */
    public Inventory(Object holder, int size, Component title, InventoryType type) {
        this.type = type;
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive");
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public int getSize() { return contents.length; }
    public InventoryType getType() { return type; }
    public Component title() { return title; }
    public InventoryHolder getHolder() { return holder instanceof InventoryHolder h ? h : null; }
    /** The holder of any kind (a player for a player inventory). */
    public Object getRawHolder() { return holder; }
    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int slot) {
        ItemStack s = contents[slot];
        return s == null || s.isEmpty() ? null : s;
    }

    public void setItem(int slot, ItemStack item) { contents[slot] = item == null || item.isEmpty() ? null : item; }

    public ItemStack[] getContents() { return contents.clone(); }
    public ItemStack[] getStorageContents() { return getContents(); }

    public void setContents(ItemStack[] items) {
        if (items.length > contents.length) throw new IllegalArgumentException("Too many items for this inventory");
        for (int i = 0; i < contents.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void setStorageContents(ItemStack[] items) { setContents(items); }

    public void clear() { java.util.Arrays.fill(contents, null); }
    public void clear(int slot) { contents[slot] = null; }

    public boolean isEmpty() {
        for (ItemStack s : contents) if (s != null && !s.isEmpty()) return false;
        return true;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    /** Slots that addItem fills (all of them, except in a player inventory). */
    protected int storageSize() { return contents.length; }

    /** Adds items, merging into similar stacks first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null or empty argument is skipped and gives no leftover entry, while Bukkit's
            // addItem throws IllegalArgumentException on a null element.
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int move = Math.min(max - s.getAmount(), remaining);
                    s.setAmount(s.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(max, remaining));
                    contents[slot] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Removes similar items; returns what could not be removed, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s != null && s.isSimilar(item)) {
                    int take = Math.min(s.getAmount(), remaining);
                    s.setAmount(s.getAmount() - take);
                    if (s.getAmount() <= 0) contents[slot] = null;
                    remaining -= take;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public boolean contains(Material type) {
        for (ItemStack s : contents) if (s != null && s.getType() == type) return true;
        return false;
    }

    public boolean contains(Material type, int amount) {
        int n = 0;
        for (ItemStack s : contents) if (s != null && s.getType() == type) n += s.getAmount();
        return n >= amount;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int n = 0;
        for (ItemStack s : contents) if (s != null && s.isSimilar(item)) n += s.getAmount();
        return n >= amount;
    }

    /**
     * The iterator walks a snapshot copy, so nothing written through it reaches the slots, unlike
     * Bukkit's list iterator, whose set writes back into the inventory.
     */
    @Override
    public java.util.Iterator<ItemStack> iterator() { return java.util.Arrays.asList(contents.clone()).iterator(); }
}
