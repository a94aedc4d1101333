/*
 * Reaches the Oraxen item API by reflection, so the plugin loads with or without Oraxen installed.
 * Whether Oraxen is present is checked once when the bridge is constructed; while it is absent,
 * isOraxenItem gives false and buildOraxenItem gives null. isOraxenItem asks the API whether an id
 * exists, and buildOraxenItem fetches the item builder and tries several build method shapes in
 * turn. Reflection failures become false or null rather than exceptions.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.logging.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Soft integration with Oraxen via reflection. No compile-time dependency.
 */
public final class OraxenBridge {
    /**
     * Captured once, so a plugin loaded or removed later is not noticed; construct the bridge
     * after plugins are loaded.
     */
    private final boolean present;

    public OraxenBridge() {
        this.present = Bukkit.getPluginManager().getPlugin("Oraxen") != null;
    }

    public boolean isOraxenPresent() { return present; }

    public boolean isOraxenItem(String oraxenId) {
        if (!present) return false;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            // Try exists(id) first, then getItemById(id)
            Method m = api.getMethod("exists", String.class);
            Object res = m.invoke(null, oraxenId);
            if (res instanceof Boolean) return (Boolean) res;
            // fallback
            Method get = api.getMethod("getItemById", String.class);
            Object item = get.invoke(null, oraxenId);
            return item != null;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // API mismatch, just treat as not present
            return false;
        }
    }

    /**
     * Tries build(), then buildItem(), then build(int), and clamps the amount to at least 1, e.g.
     * 0 gives a stack of 1; an unknown id gives null.
     */
    public ItemStack buildOraxenItem(String oraxenId, int amount) {
        if (!present) return null;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            try {
                Method getById = api.getMethod("getItemById", String.class);
                Object itemBuilder = getById.invoke(null, oraxenId);
                if (itemBuilder == null) return null;
                try {
                    // Prefer build() without args
                    Method buildNoArgs = itemBuilder.getClass().getMethod("build");
                    Object built = buildNoArgs.invoke(itemBuilder);
                    // A result that is not an ItemStack falls through to the next method shape.
                    if (built instanceof ItemStack stack) {
                        stack.setAmount(Math.max(1, amount));
                        return stack;
                    }
                } catch (NoSuchMethodException ignored) {}
                // Then try buildItem()
                try {
                    Method buildItem = itemBuilder.getClass().getMethod("buildItem");
                    Object built = buildItem.invoke(itemBuilder);
                    if (built instanceof ItemStack stack) {
                        stack.setAmount(Math.max(1, amount));
                        return stack;
                    }
                } catch (NoSuchMethodException ignored3) {}
                // Last resort: build(int)
                try {
                    Method buildOne = itemBuilder.getClass().getMethod("build", int.class);
                    // This shape takes the amount as an argument instead of setting it on the
                    // result.
                    Object built = buildOne.invoke(itemBuilder, Math.max(1, amount));
                    return (built instanceof ItemStack) ? (ItemStack) built : null;
                } catch (NoSuchMethodException ignored2) {
                    return null;
                }
            } catch (NoSuchMethodException ignored) {
                // Fallback to alternative API shape
                try {
                    // This second class is tried only when the first lacks getItemById, and only
                    // buildItem() is attempted on its builder.
                    Class<?> itemsManager = Class.forName("io.th0rgal.oraxen.items.OraxenItems");
                    Method getById = itemsManager.getMethod("getItemById", String.class);
                    Object builder = getById.invoke(null, oraxenId);
                    if (builder == null) return null;
                    try {
                        Method buildItem = builder.getClass().getMethod("buildItem");
                        Object built = buildItem.invoke(builder);
                        if (built instanceof ItemStack stack) {
                            stack.setAmount(Math.max(1, amount));
                            return stack;
                        }
                    } catch (NoSuchMethodException ignored2) {}
                } catch (Throwable ignored3) {}
                return null;
            }

        } catch (Throwable t) {
            // Any other failure is logged at debug level and turned into null.
            LogUtil.debug("Oraxen reflection failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Optional visual fallback when Oraxen is missing or id not found.
     */
    public static ItemStack placeholderMissing(String id, int amount) {
        // A barrier stack whose amount is clamped to at least 1, e.g. 0 gives 1.
        return new ItemStack(Material.BARRIER, Math.max(1, amount));
    }
}
