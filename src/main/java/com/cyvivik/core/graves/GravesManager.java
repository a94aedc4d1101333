/*
 * Keeps the records of player graves made on death, indexed by grave id and by owner, and writes
 * them to a YAML data file as a list of maps. The static init builds the single instance, loads
 * the stored records, and schedules cleanupExpired when graves and expiry are enabled; get throws
 * until init has run and again after shutdown. createFromDeath captures the drops, asks
 * GraveMarkerPlacer for a physical marker, evicts the owner's oldest active grave at the cap, then
 * stores, saves and messages the player. Marker and support blocks resolve to records by their
 * exact stored marker coordinates. tryRecover checks the actor, moves items into their inventory,
 * and handlePostInventoryTransfer either keeps the leftovers or marks the grave recovered, clears
 * the marker, drops overflow and removes the record.
 */
package com.cyvivik.core.graves;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class GravesManager {
    /**
     * Cap on graves per owner that still hold items; reaching it in createFromDeath evicts the
     * oldest one, so at most this many remain after each new death.
     */
    private static final int MAX_ACTIVE_GRAVES_PER_PLAYER = 3;

    // singleton
    private static GravesManager instance;

    /**
     * Synchronized and a no-op once an instance exists, so repeated calls never reload the data or
     * schedule a second cleanup timer.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (instance != null) return;
        instance = new GravesManager(plugin);
        instance.load();
        if (instance.isEnabled() && CoreConfig.getBoolean("graves.expiration.enabled", true)) {
            // The interval is clamped to at least 20 ticks; a configured value of 5 becomes 20,
            // while the default of 1200 is used as is, for both the first delay and the period.
            long period = Math.max(20L, CoreConfig.getLong("graves.expiration.cleanup_interval_ticks", 1200L));
            // The task id is kept so shutdown can cancel the timer; it stays -1 when no timer was
            // scheduled.
            instance.cleanupTaskId = TaskRegistry.getInstance().runTaskTimer(instance::cleanupExpired, period, period);
        }
        com.cyvivik.core.logging.LogUtil.info("[Graves] Initialized - loaded " + instance.byId.size() + " records");
    }

    public static GravesManager get() {
        if (instance == null) throw new IllegalStateException("GravesManager not initialized");
        return instance;
    }

    /**
     * Saves before dropping the instance so the last state reaches disk; a failing save is
     * swallowed so the timer is still cancelled and the instance still cleared.
     */
    public static void shutdown() {
        if (instance != null) {
            try { instance.save(); } catch (Throwable ignored) {}
            if (instance.cleanupTaskId >= 0) {
                TaskRegistry.getInstance().cancel(instance.cleanupTaskId);
            }
            // After this, get throws until init is called again, which builds a new instance and
            // reloads from the file.
            instance = null;
            com.cyvivik.core.logging.LogUtil.info("[Graves] Shutdown");
        }
    }

    // namespaced keys
    public static NamespacedKey KEY_GRAVE_ID;
    /**
     * These keys are reassigned each time the constructor runs, so they are null until init has
     * run.
     */
    public static NamespacedKey KEY_OWNER_ID;
    public static NamespacedKey KEY_CREATED;
    public static NamespacedKey KEY_EXPIRES;

    private final RunestoneCore plugin;
    private final YamlFile store;
    private int cleanupTaskId = -1;

    /**
     * Primary index from grave id to its record; records are treated as immutable and replaced
     * whole through toBuilder when their state changes.
     */
    private final Map<UUID, GraveRecord> byId = new ConcurrentHashMap<>();
    /**
     * Secondary index from owner to the ids of their graves; entries are appended on create and
     * load and removed only by removeRecord, so a listed id can be missing from byId and readers
     * skip such ids.
     */
    private final Map<UUID, java.util.List<UUID>> byOwner = new ConcurrentHashMap<>();

    private GravesManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // stored in the data/ directory
        this.store = new YamlFile(plugin, "data/graves.yml");
        KEY_GRAVE_ID = new NamespacedKey(plugin, "grave_id");
        KEY_OWNER_ID = new NamespacedKey(plugin, "grave_owner");
        KEY_CREATED = new NamespacedKey(plugin, "grave_created");
        KEY_EXPIRES = new NamespacedKey(plugin, "grave_expires");
    }

    public boolean isEnabled() { return CoreConfig.getBoolean("graves.enabled", true); }

    // persistence helpers
    public void save() {
        // Each record is written into a throwaway section under a random key, copied out as a
        // plain map, then the key is cleared, so the saved file holds only the list under "graves"
        // and the meta entries.
        FileConfiguration cfg = store.getConfig();
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (GraveRecord r : byId.values()) {
            java.util.Map<String, Object> m = new java.util.HashMap<>();
            String tempKey = java.util.UUID.randomUUID().toString();
            ConfigurationSection sec = cfg.createSection(tempKey);
            r.toSection(sec);
            for (String k : sec.getKeys(false)) m.put(k, sec.get(k));
            cfg.set(tempKey, null);
            list.add(m);
        }
        // The whole "graves" list is replaced on every save, so the file always mirrors byId at
        // that moment.
        cfg.set("meta.schema", 1);
        cfg.set("meta.last_saved", System.currentTimeMillis());
        cfg.set("graves", list);
        store.save();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        // Reloads from disk and clears both indexes first, so records present only in memory are
        // discarded.
        store.load();
        byId.clear(); byOwner.clear();
        FileConfiguration cfg = store.getConfig();
        Object raw = cfg.get("graves");
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        // Accepts either the list-of-maps layout that save writes or a section keyed per grave;
        // any other value, including a missing key, leaves the list empty and nothing is loaded.
        if (raw instanceof java.util.List<?>) {
            for (Object o : (java.util.List<?>) raw) if (o instanceof java.util.Map<?, ?>) list.add((java.util.Map<String, Object>) o);
        } else if (raw instanceof ConfigurationSection) {
            ConfigurationSection sec = (ConfigurationSection) raw;
            for (String key : sec.getKeys(false)) {
                ConfigurationSection ss = sec.getConfigurationSection(key);
                if (ss == null) continue;
                java.util.Map<String,Object> m = new java.util.HashMap<>();
                for (String k : ss.getKeys(false)) m.put(k, ss.get(k));
                list.add(m);
            }
        }
        if (!list.isEmpty()) {
            for (java.util.Map<String,Object> m : list) {
                try {
                    // Each map is copied into a fresh YAML configuration so
                    // GraveRecord.fromSection can read it the same way whichever layout it came
                    // from.
                    ConfigurationSection sec = new org.bukkit.configuration.file.YamlConfiguration();
                    for (java.util.Map.Entry<String,Object> e : m.entrySet()) sec.set(e.getKey(), e.getValue());
                    GraveRecord r = GraveRecord.fromSection(sec);
                    // Recovered and expired entries are skipped, so they vanish from the file at
                    // the next save; an entry that throws is logged and skipped without stopping
                    // the others.
                    if (r == null || r.isRecovered() || r.isExpired()) continue;
                    byId.put(r.getGraveId(), r);
                    byOwner.computeIfAbsent(r.getOwnerId(), k -> new java.util.ArrayList<>()).add(r.getGraveId());
                } catch (Throwable t) {
                    com.cyvivik.core.logging.LogUtil.warn("[Graves] Failed to load entry: " + t.getMessage());
                }
            }
        }
    }

    // query helpers
    public java.util.Collection<GraveRecord> getActiveGraves(java.util.UUID owner) {
        // Unknown owners get an empty list; only graves that are neither recovered nor expired and
        // still hold items are returned, so virtual-only graves with no contents never count
        // toward the cap.
        java.util.List<java.util.UUID> ids = byOwner.getOrDefault(owner, java.util.Collections.emptyList());
        java.util.List<GraveRecord> out = new java.util.ArrayList<>();
        for (java.util.UUID id : ids) {
            GraveRecord r = byId.get(id);
            if (r == null) continue;
            if (!r.isRecovered() && !r.isExpired() && !r.getContents().isEmpty()) out.add(r);
        }
        return out;
    }

    /**
     * Unlike getActiveGraves, this keeps graves with empty contents, so the newest death is found
     * even when nothing was stored.
     */
    public GraveRecord getLatestDeathRecord(java.util.UUID owner) {
        java.util.List<java.util.UUID> ids = byOwner.getOrDefault(owner, java.util.Collections.emptyList());
        GraveRecord latest = null;
        for (java.util.UUID id : ids) {
            GraveRecord r = byId.get(id);
            if (r == null) continue;
            if (r.isRecovered() || r.isExpired()) continue;
            // A strictly greater timestamp is required, so on equal createdAt values the first one
            // met in the owner's list wins.
            if (latest == null || r.getCreatedAt() > latest.getCreatedAt()) latest = r;
        }
        return latest;
    }

    // death hook
    public GraveRecord createFromDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        World w = p.getWorld();
        // Returning null here leaves the death event untouched, so vanilla drops happen as normal.
        if (!isEnabled()) return null;
        java.util.List<String> disabled = CoreConfig.getStringList("graves.disabled_worlds");
        if (disabled != null && disabled.contains(w.getName())) return null;
        // With keep-inventory on nothing is captured and the drops are left alone; any failure
        // reading the flag is treated as off.
        boolean keepInventory = false; try { keepInventory = event.getKeepInventory(); } catch (Throwable ignored) {}

        java.util.UUID gid = java.util.UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Expiry is at least one minute ahead; the default 120 gives now plus 120 × 60000 =
        // 7,200,000 ms.
        long minutes = Math.max(1, CoreConfig.getInt("graves.expiration.minutes", 120));
        long expiresAt = now + minutes * 60000L;

        Location death = p.getLocation();
        java.util.List<ItemStack> captured = new java.util.ArrayList<>();
        if (!keepInventory) {
            try {
                if (event.getDrops() != null) {
                    for (ItemStack s : event.getDrops()) {
                        // Null and zero-amount stacks are skipped and the rest are cloned, so
                        // clearing the event's drop list afterwards does not affect the stored
                        // items.
                        if (s == null || s.getAmount() <= 0) continue;
                        captured.add(s.clone());
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Drops are cleared and dropped experience set to zero only when something was captured,
        // so an empty or keep-inventory death keeps vanilla behaviour.
        boolean hasRecoverable = !captured.isEmpty();
        if (hasRecoverable) {
            try { event.getDrops().clear(); } catch (Throwable ignored) {}
            try { event.setDroppedExp(0); } catch (Throwable ignored) {}
        }

        // Grave and death positions both start as the block coordinates of the death location; the
        // marker placer receives the builder and may set the marker fields before build.
        GraveRecord.Builder b = new GraveRecord.Builder()
                .graveId(gid)
                .ownerId(p.getUniqueId())
                .ownerName(p.getName())
                .world(w.getName())
                .x(death.getBlockX()).y(death.getBlockY()).z(death.getBlockZ())
                .deathWorld(w.getName()).deathX(death.getBlockX()).deathY(death.getBlockY()).deathZ(death.getBlockZ())
                .createdAt(now).expiresAt(expiresAt)
                .markerPlaced(false).supportPlaced(false)
                .virtualOnly(!hasRecoverable)
                .recovered(false).expired(false)
                .supportMaterial(CoreConfig.getString("graves.marker.support_block.material", "COBBLESTONE"))
                .contents(captured);

        if (hasRecoverable) {
            try {
                GraveMarkerPlacer.place(plugin, p, b);
            } catch (Throwable t) {
                com.cyvivik.core.logging.LogUtil.warn("[Graves] Marker placement failed: " + t.getMessage());
                // If placement throws, the record is forced virtual-only with no marker or
                // support, so the items are still kept in the record and recoverable by command.
                b.markerPlaced(false).supportPlaced(false).virtualOnly(true);
            }
        } else {
            // nothing to store: virtual-only summary
            b.markerPlaced(false).supportPlaced(false).virtualOnly(true);
        }

        GraveRecord rec = b.build();

        // enforce per-owner active grave limit (drop oldest if >= maxActive)
        java.util.Collection<GraveRecord> activeForOwner = getActiveGraves(rec.getOwnerId());
        // The cap is checked before the new record is added, so with three active graves the
        // oldest is removed and the new one makes three again.
        if (activeForOwner.size() >= MAX_ACTIVE_GRAVES_PER_PLAYER) {
            // find oldest
            GraveRecord oldest = null;
            for (GraveRecord g : activeForOwner) {
                if (g == null) continue;
                if (oldest == null || g.getCreatedAt() < oldest.getCreatedAt()) oldest = g;
            }
            if (oldest != null) {
                try { GraveMarkerPlacer.cleanupMarker(plugin, oldest); } catch (Throwable ignored) {}
                // removeRecord also saves, and the marker cleanup runs first so no block is left
                // pointing at a record that no longer exists.
                removeRecord(oldest.getGraveId());
            }
        }

        byId.put(rec.getGraveId(), rec);
        byOwner.computeIfAbsent(rec.getOwnerId(), k -> new java.util.ArrayList<>()).add(rec.getGraveId());
        // Saved right away so a crash after death does not lose the captured items.
        save();
        // Inform the player of where their grave was placed, if configured
        if (CoreConfig.getBoolean("graves.messages.show_coordinates_on_death", true)) {
            try {
                String deathMsg = String.format("§7Death at §f%s§7 (x=%d, y=%d, z=%d)", rec.getDeathWorld(), rec.getDeathX(), rec.getDeathY(), rec.getDeathZ());
                if (rec.getContents().isEmpty()) {
                    p.sendMessage(deathMsg);
                    p.sendMessage("§7No recoverable items were stored for this death.");
                } else if (rec.isMarkerPlaced() && !rec.isVirtualOnly()) {
                    // Show marker only if it differs from death location
                    boolean differ = rec.getMarkerX() != rec.getDeathX() || rec.getMarkerY() != rec.getDeathY() || rec.getMarkerZ() != rec.getDeathZ() ||
                            (rec.getMarkerWorld() != null && !rec.getMarkerWorld().equalsIgnoreCase(rec.getDeathWorld()));
                    // Marker and death location are compared by coordinates and by world name
                    // ignoring case; a null marker world counts as the same world.
                    if (differ) {
                        String markerMsg = String.format("§7Grave marker at §f%s§7 (x=%d, y=%d, z=%d)", rec.getMarkerWorld(), rec.getMarkerX(), rec.getMarkerY(), rec.getMarkerZ());
                        p.sendMessage(deathMsg);
                        p.sendMessage(markerMsg);
                    } else {
                        // marker exactly at death location: show a single concise message
                        String single = String.format("§7Your items are protected at §f%s§7 (x=%d, y=%d, z=%d)", rec.getMarkerWorld(), rec.getMarkerX(), rec.getMarkerY(), rec.getMarkerZ());
                        p.sendMessage(single);
                    }
                } else {
                    // Reached when items were stored but no physical marker is present, for
                    // example after a failed placement.
                    String virt = deathMsg + "\n§7No physical marker was placed here, but your items are protected.";
                    p.sendMessage(virt);
                }
            } catch (Throwable ignored) {}
        }
        return rec;
    }

    // --- identification helper methods ---
    /** Returns true if the given block state belongs to an active grave marker block (ender chest). */
    public boolean isGraveMarker(BlockState state) {
        // Delegates to the block overload, so a null state and a block that is not an active grave
        // marker both give false.
        return state != null && isGraveMarker(state.getBlock());
    }

    /** Reads the grave UUID of the active record whose marker is the block of this state. Returns null when missing. */
    public UUID readGraveIdFrom(BlockState state) {
        return state == null ? null : readGraveIdFrom(state.getBlock());
    }

    /** Returns true if the given block is an active, non-recovered grave marker. */
    public boolean isGraveMarker(Block b) {
        return getActiveMarkerRecord(b) != null;
    }

    /** Reads the grave UUID of the loaded record for the given marker block. */
    public UUID readGraveIdFrom(Block b) {
        GraveRecord rec = getActiveMarkerRecord(b);
        return rec == null ? null : rec.getGraveId();
    }

    /** Resolve the active record for a marker block by exact stored location. */
    public GraveRecord getActiveMarkerRecord(Block b) {
        if (b == null) return null;
        // Only ender chests can be markers; any other block type is rejected before the linear
        // search over all records.
        if (b.getType() != org.bukkit.Material.ENDER_CHEST) return null;
        GraveRecord rec = findActiveByMarkerLocation(b.getWorld(), b.getX(), b.getY(), b.getZ());
        if (rec == null) return null;
        // A matching record must also still be marked as placed and hold items; emptied graves no
        // longer count as markers.
        if (!rec.isMarkerPlaced()) return null;
        if (rec.getContents().isEmpty()) return null;
        return rec;
    }

    /** Resolve the active record for a support block directly under a physical marker. */
    public GraveRecord getActiveSupportRecord(Block b) {
        if (b == null) return null;
        // A support block is recognised only through the marker directly above it, so a block
        // whose marker is gone resolves to null.
        Block above = b.getRelative(org.bukkit.block.BlockFace.UP);
        GraveRecord rec = getActiveMarkerRecord(above);
        if (rec == null || !rec.isSupportPlaced()) return null;
        String supportMaterial = rec.getSupportMaterial();
        // The block type name is compared to the stored material ignoring case, so a stored value
        // of "cobblestone" matches a COBBLESTONE block.
        return (supportMaterial != null && b.getType().name().equalsIgnoreCase(supportMaterial)) ? rec : null;
    }

    /**
     * Scans every record in byId, so the cost grows with the number of stored graves; the first
     * record at the exact block wins.
     */
    private GraveRecord findActiveByMarkerLocation(org.bukkit.World world, int x, int y, int z) {
        if (world == null) return null;
        String worldName = world.getName();
        for (GraveRecord rec : byId.values()) {
            if (rec == null || rec.isRecovered() || rec.isExpired() || !rec.isMarkerPlaced()) continue;
            String markerWorld = rec.getMarkerWorld();
            // World names are compared ignoring case, matching the other world checks in this
            // class.
            if (markerWorld == null || !markerWorld.equalsIgnoreCase(worldName)) continue;
            if (rec.getMarkerX() == x && rec.getMarkerY() == y && rec.getMarkerZ() == z) return rec;
        }
        return null;
    }

    // ---------- Commands / Recovery ----------
    /** Attempt command-based recovery. Returns true on success, false otherwise. */
    public boolean tryRecover(java.util.UUID graveId, org.bukkit.entity.Player actor) {
        // Checks run in order: missing, recovered, expired, empty; each sends its own message and
        // returns false before any permission or position check.
        GraveRecord rec = byId.get(graveId);
        if (rec == null) { try { actor.sendMessage("No recoverable grave found."); } catch (Throwable ignored) {} return false; }
        if (rec.isRecovered()) { try { actor.sendMessage("This grave has already been recovered."); } catch (Throwable ignored) {} return false; }
        if (rec.isExpired()) { try { actor.sendMessage("This grave has expired."); } catch (Throwable ignored) {} return false; }
        if (rec.getContents().isEmpty()) { try { actor.sendMessage("There are no items to recover from this death."); } catch (Throwable ignored) {} return false; }

        // Holders of the configured bypass permission skip the ownership, world and distance
        // checks entirely.
        boolean adminBypass = actor.hasPermission(com.cyvivik.core.config.CoreConfig.getString("graves.protection.admin_bypass_permission", "runestonecore.grave.admin"));
        boolean reqSameWorld = com.cyvivik.core.config.CoreConfig.getBoolean("graves.recovery.command.require_same_world", true);
        boolean reqNear = com.cyvivik.core.config.CoreConfig.getBoolean("graves.recovery.command.require_near_grave", true);

        if (!adminBypass) {
            if (!actor.getUniqueId().equals(rec.getOwnerId())) {
                try { actor.sendMessage("You do not own this grave."); } catch (Throwable ignored) {}
                return false;
            }
            if (reqSameWorld && !actor.getWorld().getName().equalsIgnoreCase(rec.getWorld())) {
                try { actor.sendMessage("You must be in world " + rec.getWorld() + " to recover this grave."); } catch (Throwable ignored) {}
                return false;
            }
            if (reqNear) {
                double maxDist = com.cyvivik.core.config.CoreConfig.getDouble("graves.recovery.command.max_distance", 3.0);
                org.bukkit.Location here = actor.getLocation();
                // Repeats the world check using the location's world, so an off-world actor is
                // rejected here too before a distance is computed.
                if (reqSameWorld && !here.getWorld().getName().equalsIgnoreCase(rec.getWorld())) {
                    try { actor.sendMessage("You must be in world " + rec.getWorld() + " to recover this grave."); } catch (Throwable ignored) {}
                    return false;
                }
                // Distance is measured to the centre of the grave block; with max_distance 3.0 an
                // offset of (2, 2, 1) gives 4 + 4 + 1 = 9, which is not greater than 9, so
                // recovery is allowed.
                double dx = here.getX() - (rec.getX() + 0.5);
                double dy = here.getY() - (rec.getY() + 0.5);
                double dz = here.getZ() - (rec.getZ() + 0.5);
                if ((dx * dx + dy * dy + dz * dz) > (maxDist * maxDist)) {
                    try { actor.sendMessage("You must be near your grave to recover (" + maxDist + "m)."); } catch (Throwable ignored) {}
                    return false;
                }
            }
        }

        // attempt to insert contents into actor inventory
        java.util.List<ItemStack> remain = new java.util.ArrayList<>();
        // Clones are inserted so the stored contents stay intact until the record is replaced;
        // whatever the inventory cannot take is collected into remain.
        for (ItemStack s : rec.getContents()) {
            if (s == null || s.getAmount() <= 0) continue;
            java.util.HashMap<Integer, ItemStack> remainMap = actor.getInventory().addItem(s.clone());
            if (remainMap != null && !remainMap.isEmpty()) remain.addAll(remainMap.values());
        }
        // The overflow setting decides whether leftovers are dropped at the grave or kept for a
        // later recovery.
        boolean dropOverflow = com.cyvivik.core.config.CoreConfig.getBoolean("graves.recovery.drop_overflow_at_grave", true);
        return handlePostInventoryTransfer(this, rec, actor, remain, dropOverflow);
    }

    /**
     * Static and package-visible with the manager passed in, so it works on that instance's maps
     * and file; it returns true in both the partial and full cases.
     */
    static boolean handlePostInventoryTransfer(GravesManager self, GraveRecord rec, org.bukkit.entity.Player actor, java.util.List<ItemStack> remain, boolean dropOverflow) {
        // If player cannot receive everything and we're instructed to keep items protected until fully recovered,
        // persist a remaining-contents snapshot and return without marking the grave recovered.
        if (!remain.isEmpty() && !dropOverflow) {
            // Only the leftover stacks are kept and the grave stays active, so the owner can run
            // recovery again to collect the rest.
            GraveRecord partial = rec.toBuilder().contents(remain).build();
            self.byId.put(rec.getGraveId(), partial);
            self.save();
            try { actor.sendMessage("Recovered what fits. Remaining items stay protected in your grave."); } catch (Throwable ignored) {}
            return true;
        }

        // The recovered state is saved before cleanup so that, if anything below fails, the record
        // is already marked and cleanupExpired will remove it later.
        GraveRecord updated = rec.toBuilder().recovered(true).build();
        self.byId.put(rec.getGraveId(), updated);
        self.save();

        // cleanup marker blocks and potentially drop overflow
        try { GraveMarkerPlacer.cleanupMarker(self.plugin, updated); } catch (Throwable ignored) {}
        // Overflow is dropped only if the grave's world is loaded; when it is not, the leftover
        // items are not dropped and no message is sent.
        if (!remain.isEmpty()) {
            org.bukkit.World w = Bukkit.getWorld(updated.getWorld());
            if (w != null) {
                // The drop point is the centre of the grave block with y raised to at least 1; a
                // stored y of -10 drops at y = 1.
                org.bukkit.Location drop = new org.bukkit.Location(w, updated.getX() + 0.5, Math.max(1, updated.getY()), updated.getZ() + 0.5);
                for (ItemStack is : remain) {
                    if (is == null || is.getAmount() <= 0) continue;
                    w.dropItemNaturally(drop, is);
                }
                try {
                    // The wording depends on whether a physical marker existed, the same test used
                    // for the death-time messages.
                    String where = updated.isMarkerPlaced() && !updated.isVirtualOnly() ? "your marker" : "your death location";
                    actor.sendMessage("Recovered items. Overflow dropped at " + where + ": " + updated.getWorld() + " @ (" + updated.getX() + "," + updated.getY() + "," + updated.getZ() + ")");
                } catch (Throwable ignored) {}
            }
        } else {
            try {
                if (updated.isMarkerPlaced() && !updated.isVirtualOnly()) {
                    actor.sendMessage("Recovered your grave at: " + updated.getWorld() + " @ (" + updated.getX() + "," + updated.getY() + "," + updated.getZ() + ")");
                } else {
                    actor.sendMessage("Recovered your virtual grave (no physical marker).");
                }
            } catch (Throwable ignored) {}
        }

    // Remove the grave from persistent storage and in-memory indexes
    self.removeRecord(updated.getGraveId());
        // Reached after full recovery; removeRecord has already deleted the record from both
        // indexes and saved.
        return true;
    }

    /**
     * Removes the id from byId and from its owner's list; the save runs even when the id was not
     * present.
     */
    private void removeRecord(java.util.UUID id) {
        GraveRecord prev = byId.remove(id);
        if (prev != null) {
            java.util.List<java.util.UUID> list = byOwner.get(prev.getOwnerId());
            // The owner's list is kept even when it becomes empty.
            if (list != null) list.removeIf(x -> x.equals(id));
        }
        save();
    }

    // cleanup/expiration
    public void cleanupExpired() {
        // One timestamp is used for the whole pass, so all graves are compared against the same
        // moment.
        long now = System.currentTimeMillis();
        // Off by default, in which case items in an expiring grave are discarded with the record.
        boolean dropOnExpire = com.cyvivik.core.config.CoreConfig.getBoolean("graves.expiration.drop_items_on_expire", false);
        java.util.List<java.util.UUID> toRemove = new java.util.ArrayList<>();
        for (GraveRecord rec : byId.values()) {
            // Recovered records still in memory have their markers cleared and are queued for
            // removal here.
            if (rec.isRecovered()) {
                try { com.cyvivik.core.graves.GraveMarkerPlacer.cleanupMarker(plugin, rec); } catch (Throwable ignored) {}
                toRemove.add(rec.getGraveId());
                continue;
            }
            // Already-expired records are left as they are; an expiresAt of zero or less means the
            // grave never expires.
            if (rec.isExpired()) continue;
            if (rec.getExpiresAt() > 0 && now >= rec.getExpiresAt()) {
                // expire grave: if configured, drop items; mark expired and clean up marker
                if (dropOnExpire && !rec.getContents().isEmpty()) {
                    org.bukkit.World w = Bukkit.getWorld(rec.getWorld());
                    if (w != null) {
                        org.bukkit.Location drop = new org.bukkit.Location(w, rec.getX() + 0.5, Math.max(1, rec.getY()), rec.getZ() + 0.5);
                        for (ItemStack is : rec.getContents()) {
                            if (is == null || is.getAmount() <= 0) continue;
                            w.dropItemNaturally(drop, is);
                        }
                    }
                }
                // mark expired and cleanup marker
                try {
                    // Replacing the value of an existing key is allowed while iterating the
                    // concurrent map, so this does not disturb the loop.
                    GraveRecord updated = rec.toBuilder().expired(true).markerPlaced(false).supportPlaced(false).build();
                    byId.put(updated.getGraveId(), updated);
                    save();
                } catch (Throwable ignored) {}
                // Marker cleanup gets the record as it was before the update, which still carries
                // its marker fields; removal is deferred to the loop below so the map is not
                // shrunk mid-iteration, and each removal saves again.
                try { com.cyvivik.core.graves.GraveMarkerPlacer.cleanupMarker(plugin, rec); } catch (Throwable ignored) {}
                // removed from the indexes below
                toRemove.add(rec.getGraveId());
            }
        }
        // remove from owner list and map
        for (java.util.UUID id : toRemove) removeRecord(id);
    }
}
