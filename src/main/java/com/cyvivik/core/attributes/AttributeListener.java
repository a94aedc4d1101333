/*
 * Keeps per-entity attribute state in step with server lifecycle and equipment events. A death
 * clears an entity's attributes. A quit either saves or discards the player's file through
 * AttributePersistence, then clears in-memory state. Join, respawn and world change re-apply
 * lifecycle attributes and record an equipment snapshot. Each equipment-related event goes through
 * queueEquipmentResync, which schedules at most one task per player; that task compares a fresh
 * snapshot with the stored one and re-applies attributes only when they differ. The two concurrent
 * collections, keyed by player UUID, are the listener's only shared state.
 */
package com.cyvivik.core.attributes;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Every handler runs at MONITOR with ignoreCancelled, so it only sees events that other listeners
 * did not cancel, and it never changes the outcome.
 */
public class AttributeListener implements Listener {
    /**
     * UUIDs of players that already have a resync task scheduled; a false result from add() is how
     * repeated events before that task runs are dropped.
     */
    private final Set<UUID> pendingEquipmentResync = ConcurrentHashMap.newKeySet();
    /**
     * Last equipment seen when attributes were applied, per player. It is written on join,
     * respawn, world change and after a resync, and removed on quit or when the resync task finds
     * the player offline.
     */
    private final Map<UUID, EquipmentSnapshot> equipmentSnapshots = new ConcurrentHashMap<>();
    
    /**
     * Handle entity death events
     * Uses MONITOR priority to observe final state after all other plugins
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Failures below are caught and logged, so an error in attribute cleanup does not
        // propagate out of the event.
        if (entity == null) return;
        
        UUID entityId = entity.getUniqueId();
        
        try {
            // Runs for every living entity, players included, so a dying player's in-memory
            // attributes are dropped here and rebuilt later by onPlayerRespawn.
            AttributeManager.clearAllAttributes(entityId);
            
            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Cleaned up attributes for dead entity: " + entity.getType() + " (" + entityId + ")");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error cleaning attributes for dead entity " + entityId + ": " + e.getMessage());
        }
    }
    
    /**
     * Handle player quit events
     * Uses MONITOR priority for final cleanup after all other operations
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        try {
            boolean persistOnLogout = AttributeConfig.isPersistOnLogout();
            // Saving must come before clearAllAttributes below, because saveAttributes reads the
            // values from AttributeManager; after clearing there would be nothing left to write.
            if (persistOnLogout) {
                AttributePersistence.saveAttributes(player);
            } else {
                // With persistence off, a file left from an earlier session is removed, so a later
                // loadAttributes finds nothing to restore.
                AttributePersistence.discardAttributes(player);
            }

            AttributeManager.clearAllAttributes(playerId);
            // Clears per-player tracking. A task that is already scheduled still runs, finds the
            // player offline and removes the snapshot again.
            pendingEquipmentResync.remove(playerId);
            equipmentSnapshots.remove(playerId);
            
            if (persistOnLogout) {
                // Save messages reach info level only when the config flag or debug mode is on;
                // otherwise they are logged at debug level.
                if (CoreConfig.getBoolean("attributes.log_save_on_quit", false) || AttributeConfig.isDebugMode()) {
                    LogUtil.info("Saved attributes for player: " + player.getName());
                } else {
                    LogUtil.debug("Saved attributes for player (quiet): " + player.getName());
                }
            } else if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Discarded persisted attributes for player: " + player.getName());
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling player quit for " + playerId + ": " + e.getMessage());
        }
    }
    
    /**
     * Handle player respawn events
     * Uses MONITOR priority to restore attributes after death
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        try {
            AttributeManager.applyPlayerLifecycleAttributes(player, true);
            // The snapshot is taken after applying, so a later equipment event with identical gear
            // is skipped by the comparison in queueEquipmentResync.
            rememberEquipmentSnapshot(player);

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Applied attributes to " + player.getName());
            }

        } catch (Exception e) {
            LogUtil.error("Error handling player respawn for " + playerId + ": " + e.getMessage());
        }
    }

    /**
     * Re-apply core attributes on join.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            AttributeManager.applyPlayerLifecycleAttributes(player, true);
            rememberEquipmentSnapshot(player);

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Applied attributes to " + player.getName());
            }
        } catch (Exception e) {
            LogUtil.error("Error restoring attributes on join for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Re-apply core attributes after world changes.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        try {
            // Passes false, where join and respawn pass true.
            AttributeManager.applyPlayerLifecycleAttributes(player, false);
            rememberEquipmentSnapshot(player);
            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Reapplied attributes on world change for " + player.getName());
            }
        } catch (Exception e) {
            LogUtil.error("Error reapplying attributes on world change for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Resync combat attributes whenever equipment/hand state changes.
     * The resync is deferred to the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        // Each equipment handler below only queues a resync, tagged with a source label used in
        // the debug log; the work itself happens in the scheduled task.
        queueEquipmentResync(event.getPlayer(), "hotbar_slot_change");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        queueEquipmentResync(event.getPlayer(), "hand_swap");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerArmorChange(PlayerArmorChangeEvent event) {
        queueEquipmentResync(event.getPlayer(), "armor_change");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are tracked, so clicks by any other HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        queueEquipmentResync(player, "inventory_click");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        queueEquipmentResync(player, "inventory_drag");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        queueEquipmentResync(event.getPlayer(), "item_drop");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Pickups by non-player entities are ignored, since only players have snapshots.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        queueEquipmentResync(player, "item_pickup");
    }
    
    // ========== Utility Methods ==========
    
    /**
     * Check if an entity is aggressive towards players; currently always false
     */
    private boolean isAggressiveEntity(LivingEntity entity) {
        return false;
    }

    // ========== Static Utility Methods ==========
    
    /**
     * Get current health for any entity with an attribute set
     * @param entityId Entity UUID
     * @return Current health or default if not set
     */
    public static double getCurrentHealth(UUID entityId) {
        return AttributeManager.getAttribute(entityId, AttributeType.HEALTH);
    }
    
    /**
     * Get max health for any entity with an attribute set
     * @param entityId Entity UUID
     * @return Max health or default if not set
     */
    public static double getMaxHealth(UUID entityId) {
        Attribute healthAttr = AttributeManager.getAttributeInstance(entityId, AttributeType.HEALTH);
        // The instance serves only as a presence check. When one exists, the configured max health
        // is returned rather than a value stored on the instance; otherwise the result is the
        // HEALTH type default.
        return healthAttr != null ? AttributeConfig.getMaxHealthValue() : AttributeType.HEALTH.getDefaultValue();
    }
    
    /**
     * Get current mana for any entity with an attribute set
     * @param entityId Entity UUID
     * @return Current mana or default if not set
     */
    public static double getCurrentMana(UUID entityId) {
        return AttributeManager.getAttribute(entityId, AttributeType.MANA);
    }
    
    /**
     * Check if an entity is alive (has positive health)
     * @param entityId Entity UUID
     * @return true if entity has positive health
     */
    public static boolean isEntityAlive(UUID entityId) {
        double currentHealth = getCurrentHealth(entityId);
        double maxHealth = getMaxHealth(entityId);
        // Alive means current health strictly above zero, so exactly 0.0 counts as dead.
        return currentHealth > 0;
    }
    
    /**
     * Get statistics about event handling
     * @return String representation of event handling statistics
     */
    public String getEventStats() {
        return "AttributeListener[registered=true, handlingEvents=true]";
    }
    
    /**
     * Check if the listener is healthy and operational
     * @return true if working normally
     */
    public boolean isHealthy() {
        // Health here reflects only whether AttributeManager has been initialized.
        return AttributeManager.isInitialized();
    }

    /**
     * Types missing from the set print as their defaults, because AttributeSet.get falls back to
     * AttributeType defaults.
     */
    private String buildCombatAttributeSummary(String label, AttributeSet set) {
        double health = set.get(AttributeType.HEALTH);
        double attack = set.get(AttributeType.ATTACK_DAMAGE);
        double defense = set.get(AttributeType.DEFENSE);
        double toughness = set.get(AttributeType.ARMOR_TOUGHNESS);
        double critChance = set.get(AttributeType.CRITICAL_CHANCE);
        double critDamage = set.get(AttributeType.CRITICAL_DAMAGE);
        return label + " {HEALTH=" + health + ", ATTACK_DAMAGE=" + attack + ", DEFENSE=" + defense
                + ", ARMOR_TOUGHNESS=" + toughness + ", CRITICAL_CHANCE=" + critChance + ", CRITICAL_DAMAGE="
                + critDamage + "}";
    }

    private void queueEquipmentResync(Player player, String source) {
        // Null or offline players are rejected before any state is touched.
        if (player == null || !player.isOnline()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // add() returns false when a task is already pending for this player, so a burst of clicks
        // before it runs yields a single resync.
        if (!pendingEquipmentResync.add(playerId)) {
            return;
        }

        RunestoneCore plugin = RunestoneCore.getInstance();
        // With no enabled plugin nothing can be scheduled, so the pending flag is undone;
        // otherwise later events for this player would be ignored forever.
        if (plugin == null || !plugin.isEnabled()) {
            pendingEquipmentResync.remove(playerId);
            return;
        }

        // runTask runs the body on the main thread on a later tick, after the triggering event has
        // been processed. The snapshot therefore reflects the inventory as it stands after the
        // change.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The flag is cleared first, so events arriving while this task runs, or after it, can
            // queue another pass.
            pendingEquipmentResync.remove(playerId);

            Player onlinePlayer = Bukkit.getPlayer(playerId);
            // The player left before the task ran, so the snapshot is dropped and nothing else
            // happens.
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                equipmentSnapshots.remove(playerId);
                return;
            }

            EquipmentSnapshot previous = equipmentSnapshots.get(playerId);
            EquipmentSnapshot current = EquipmentSnapshot.capture(onlinePlayer);
            // Record equality compares all six hashes. A null previous (no snapshot yet) never
            // matches, so the first resync always applies. Example: moving an item between two
            // unselected hotbar slots leaves all six slots unchanged, so nothing is re-applied.
            if (current.equals(previous)) {
                return;
            }

            // The snapshot is stored only after all three calls return. If one throws, the old
            // snapshot stays and the next equipment event tries again.
            AttributeManager.applyAllAttributes(onlinePlayer);
            AttributeManager.applyScaledPlayerAttributes(onlinePlayer);
            AttributeManager.syncHealthFromAttributes(onlinePlayer);
            equipmentSnapshots.put(playerId, current);

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Resynced combat attributes after equipment change (" + source + ") for " + onlinePlayer.getName());
            }
        });
    }

    private void rememberEquipmentSnapshot(Player player) {
        if (player == null) {
            return;
        }
        // Replaces any earlier snapshot for the same UUID.
        equipmentSnapshots.put(player.getUniqueId(), EquipmentSnapshot.capture(player));
    }

    /**
     * Six per-slot fingerprints; the record's generated equals is the comparison
     * queueEquipmentResync relies on.
     */
    private record EquipmentSnapshot(
            int mainHandHash,
            int offHandHash,
            int helmetHash,
            int chestplateHash,
            int leggingsHash,
            int bootsHash
    ) {
        static EquipmentSnapshot capture(Player player) {
            if (player == null) {
                // A null player or inventory yields all zeros, the same value as six empty slots.
                return new EquipmentSnapshot(0, 0, 0, 0, 0, 0);
            }

            PlayerInventory inventory = player.getInventory();
            if (inventory == null) {
                return new EquipmentSnapshot(0, 0, 0, 0, 0, 0);
            }

            return new EquipmentSnapshot(
                    stackFingerprint(inventory.getItemInMainHand()),
                    stackFingerprint(inventory.getItemInOffHand()),
                    stackFingerprint(inventory.getHelmet()),
                    stackFingerprint(inventory.getChestplate()),
                    stackFingerprint(inventory.getLeggings()),
                    stackFingerprint(inventory.getBoots())
            );
        }

        private static int stackFingerprint(ItemStack stack) {
            // Null and any air type both map to 0, so an empty slot reads the same however the
            // inventory represents it.
            if (stack == null || stack.getType().isAir()) {
                return 0;
            }
            // Only the stack's hashCode is kept per slot; the stack itself is not stored.
            return stack.hashCode();
        }
    }

}
