/*
 * Loads drop-table settings, works out which table applies when a mob dies, rolls weighted table
 * entries into item stacks or currency deposits, and reports loot to players in chat. The
 * constructor publishes the instance through a static reference, and init or reload must run
 * first: while the config is null, every roll, lookup and check returns empty, null, zero or
 * false. Currency deposits and picked-up loot become text parts in a per-player list. The first
 * part for a player schedules a delayed flush that removes both that player's list and task
 * entries, then sends one gold "[Loot]" line if the player is still online. Items dropped through
 * dropAt get a byte marker in their persistent data so pickup handling can recognise them.
 */
package com.cyvivik.core.drops;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.items.ItemFactory;
import com.cyvivik.core.items.ItemPdcKeys;
import com.cyvivik.core.items.OraxenBridge;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Singleton-style manager whose static reference points to the most recently constructed instance
 * until shutdown clears it.
 */
public final class DropTableManager {
    /**
     * Set in the constructor and reset to null by shutdown, so get() returns null before
     * construction and after shutdown.
     */
    private static DropTableManager INSTANCE;
    /**
     * Delay in server ticks between a player's first queued loot part and the flush that sends the
     * combined message; later parts do not extend it.
     */
    private static final long LOOT_AGGREGATION_WINDOW_TICKS = 20L;
    // Item-drop loot notifications are disabled.
    private static final boolean ITEM_DROP_NOTIFICATIONS_ENABLED = false;
    // Oraxen display-label template remains implemented but disabled.
    private static final boolean ORAXEN_ITEM_LABEL_TEMPLATE_ENABLED = false;
    private static final String ORAXEN_ITEM_LABEL_TEMPLATE = "Oraxen Item ({id})";

    /**
     * Marker key stamped with byte 1 on item entities spawned by dropAt and read back by
     * isTaggedLootPickupItemEntity.
     */
    private static final NamespacedKey LOOT_PICKUP_TAG_KEY = new NamespacedKey("rv", "drop_loot_pickup");

    private final RunestoneCore plugin;
    /**
     * Null until init or reload loads it; every public query checks for null first.
     */
    private DropTableConfig config;
    public static DropTableManager get() { return INSTANCE; }
    /**
     * Shared by pick for every weighted roll of both item and currency tables.
     */
    private final Random random = new Random();

    // Coalesces per-item drop/currency callbacks into one loot summary per second per player.
    private final Map<UUID, List<String>> pendingLootPartsByPlayer = new HashMap<>();
    /**
     * A key present here means a flush is already scheduled for that player, so new parts only
     * join the pending list.
     */
    private final Map<UUID, BukkitTask> pendingLootFlushTasksByPlayer = new HashMap<>();

    // Minimal ctor: no services required here
    public DropTableManager(RunestoneCore plugin) {
        this.plugin = plugin;
        INSTANCE = this;
    }

    /**
     * Logs zero for every count when loading yields no config, rather than failing.
     */
    public void init() {
        this.config = DropTableConfig.load(plugin);
        int tableCount = (config != null) ? config.tables.size() : 0;
        int supplementalDefaultCount = (config != null) ? config.supplementalHostileCurrencyMobDeathTables.size() : 0;
        int supplementalMediumCount = (config != null) ? config.supplementalHostileCurrencyMediumMobDeathTables.size() : 0;
        int supplementalHighCount = (config != null) ? config.supplementalHostileCurrencyHighMobDeathTables.size() : 0;
        LogUtil.info("[Drops] Loaded " + tableCount + " drop tables (supplemental hostile currency tables: default="
            + supplementalDefaultCount
            + ", medium=" + supplementalMediumCount + ", high=" + supplementalHighCount + ").");
    }

    /**
     * Always reports success; if loading yields null, the manager simply acts as disabled. Pending
     * loot messages are left as they are.
     */
    public boolean reload() {
        // Re-load the config and keep using the same manager
        this.config = DropTableConfig.load(plugin);
        return true;
    }

    /**
     * Only clears the static reference; config and the pending loot maps are not touched.
     */
    public void shutdown() {
        // Clear singleton
        INSTANCE = null;
    }

    public boolean isEnabled() {
        return config != null && config.enabled;
    }

    /**
     * Looks up the entity type name, for example ZOMBIE, in mobDeathRules. A missing or empty
     * entry falls back to the DEFAULT rule, and an empty result becomes null, meaning no table.
     */
    public String resolveTableForMob(EntityType type) {
        if (config == null) {
            return null;
        }
        if (type == null) {
            return null;
        }
        if (type == EntityType.ARMOR_STAND) {
            // Safety net: never auto-award drop tables for armor stands.
            return null;
        }

        // Enum names are already upper case; the rule map keys must match them exactly, such as
        // ZOMBIE.
        String key = type.name().toUpperCase(Locale.ROOT);
        String t = config.mobDeathRules.get(key);
        if (t == null || t.isEmpty()) {
            t = config.mobDeathRules.getOrDefault("DEFAULT", "");
        }
        return (t == null || t.isEmpty()) ? null : t;
    }

    /**
     * Returns true when a mob is eligible for supplemental global hostile-currency rewards.
     * This intentionally excludes armor stands and respects exclude/include entity lists.
     */
    public boolean isEligibleForSupplementalHostileCurrency(LivingEntity entity) {
        if (entity == null || config == null) {
            return false;
        }
        EntityType type = entity.getType();
        if (type == EntityType.ARMOR_STAND) {
            return false;
        }
        // Exclusion is checked before inclusion, so a type in both lists is excluded; types in
        // neither list qualify only if they are Monster instances.
        if (config.supplementalHostileCurrencyExcludeEntityTypes.contains(type)) {
            return false;
        }
        if (config.supplementalHostileCurrencyIncludeEntityTypes.contains(type)) {
            return true;
        }
        return entity instanceof Monster;
    }

    /**
     * Returns default supplemental hostile-currency mob drop tables, or empty when no config is loaded.
     */
    public List<String> resolveSupplementalHostileCurrencyMobDeathTables() {
        return resolveSupplementalHostileCurrencyMobDeathTables(null);
    }

    /**
     * Returns biome-aware supplemental hostile-currency mob drop tables.
     *
     * Higher-difficulty biomes can resolve to a dedicated table list when
     * high or medium table lists are configured.
     */
    public List<String> resolveSupplementalHostileCurrencyMobDeathTables(Location location) {
        if (config == null) {
            return List.of();
        }
        // Without the core API the multiplier stays 1.0, so only thresholds at or below 1.0 can
        // pick the medium or high lists.
        double multiplier = 1.0;
        if (RunestoneCoreAPI.isAvailable()) {
            multiplier = RunestoneCoreAPI.get().getDifficultyService().getMultiplier(location);
        }
        // High is tested before medium, and an empty list falls through to the next tier. Example:
        // high minimum 2.0, medium minimum 1.5, multiplier 1.7 gives the medium list if it is
        // non-empty, otherwise the default list.
        if (multiplier >= config.supplementalHostileCurrencyHighMinBiomeMultiplier
                && !config.supplementalHostileCurrencyHighMobDeathTables.isEmpty()) {
            return config.supplementalHostileCurrencyHighMobDeathTables;
        }
        if (multiplier >= config.supplementalHostileCurrencyMediumMinBiomeMultiplier
                && !config.supplementalHostileCurrencyMediumMobDeathTables.isEmpty()) {
            return config.supplementalHostileCurrencyMediumMobDeathTables;
        }
        return config.supplementalHostileCurrencyMobDeathTables;
    }

    public boolean isDebugRollsEnabled() {
        return config != null && config.debugRolls;
    }

    public List<ItemStack> rollToItems(String tableId, int count) {
        List<ItemStack> out = new ArrayList<>();
        if (config == null) return out;
        DropTableDefinition table = config.tables.get(tableId);
        if (table == null) return out;

        RunestoneItemManager itemMgr = RunestoneItemManager.get();
        ItemFactory factory = (itemMgr != null) ? itemMgr.getFactory() : null;
        OraxenBridge oraxen = (itemMgr != null) ? itemMgr.getOraxen() : new OraxenBridge();
        // Count and table rolls are each raised to at least 1 and multiplied: count 2 with 3 rolls
        // gives 6 picks, and count 0 with 3 rolls still gives 3.
        int win = Math.max(1, count) * Math.max(1, table.rolls);
        for (int i = 0; i < win; i++) {
            // A null pick means the table has no entries or no positive weight; that roll yields
            // nothing.
            DropTableDefinition.Entry e = pick(table.entries);
            if (e == null) continue;
            switch (e.type) {
                case RUNESTONE_ITEM -> {
                    if (factory == null) break;
                    if (e.itemId == null || e.itemId.isEmpty()) {
                        break;
                    }
                    // The configured amount is rounded and raised to at least 1: 2.6 becomes 3 and
                    // 0.2 becomes 1.
                    ItemStack s = factory.build(e.itemId, (int)Math.max(1, Math.round(e.amount)), null);
                    if (s != null) {
                        out.add(s);
                    }
                }
                case ORAXEN_ITEM -> {
                    if (!oraxen.isOraxenPresent() || e.oraxenId == null || e.oraxenId.isEmpty()) {
                        // Fallback: drop a barrier when Oraxen or the item id is missing
                        out.add(new ItemStack(Material.BARRIER, 1));
                        break;
                    }
                    ItemStack s = oraxen.buildOraxenItem(e.oraxenId, (int)Math.max(1, Math.round(e.amount)));
                    if (s != null) {
                        out.add(s);
                    }
                }
                // Currency picks use up a roll here without adding a stack; the currency path
                // rolls the same table again on its own.
                case CURRENCY -> {
                    // Currency entries are applied directly via rollAndApplyCurrency and do not produce item stacks.
                }
            }
        }
        return out;
    }

    public int rollAndApplyCurrency(org.bukkit.entity.Player player, String tableId, int count) {
        if (player == null || config == null) {
            return 0;
        }

        DropTableDefinition table = config.tables.get(tableId);
        if (table == null) {
            return 0;
        }

        EconomyProvider eco = EconomyManager.getProvider();
        if (eco == null) {
            return 0;
        }

        int awardedEntries = 0;
        // Same roll count as rollToItems, but picks are independent, so one call's results do not
        // carry over to the other's.
        int win = Math.max(1, count) * Math.max(1, table.rolls);
        for (int i = 0; i < win; i++) {
            DropTableDefinition.Entry e = pick(table.entries);
            if (e == null) {
                continue;
            }
            if (e.type != DropTableDefinition.Entry.Type.CURRENCY) {
                continue;
            }

            double amount = e.amount;
            // NaN, infinite, zero and negative amounts are skipped without a deposit.
            if (!Double.isFinite(amount) || amount <= 0.0) {
                continue;
            }

            // An entry with no currency id, or a blank one, pays into the economy's primary
            // currency.
            String currencyId = (e.currency != null && !e.currency.isBlank())
                    ? e.currency
                    : EconomyManager.getPrimaryCurrencyId();

            // Only a non-null, successful response queues a message and counts; the return value
            // is the number of successful deposits, not the total amount.
            EconomyResponse response = eco.deposit(player.getUniqueId(), amount, currencyId);
            if (response != null && response.isSuccess()) {
                queueLootPart(
                        player.getUniqueId(),
                            "+" + formatLootAmount(amount) + " " + formatCurrencyDisplayName(currencyId)
                );
                awardedEntries++;
            }
        }

        return awardedEntries;
    }

    public void dropAt(Location loc, List<ItemStack> items) {
        if (loc == null || items == null) return;
        for (ItemStack s : items) {
            if (s == null) continue;
            if (s.getType().isAir()) continue;
            // Each spawned entity is tagged so a later pickup can be reported as loot.
            org.bukkit.entity.Item dropped = loc.getWorld().dropItemNaturally(loc, s);
            tagLootPickupItemEntity(dropped);
        }
    }

    /**
     * World drop paths disabled.
     */
    public void queueDroppedItemLootParts(UUID playerId, Collection<ItemStack> droppedItems) {
        // The flag is false, so this returns before queueing anything.
        if (!ITEM_DROP_NOTIFICATIONS_ENABLED) {
            return;
        }
        if (playerId == null || droppedItems == null || droppedItems.isEmpty()) {
            return;
        }
        for (ItemStack droppedItem : droppedItems) {
            queueItemLootPart(playerId, droppedItem, null, null, true);
        }
    }

    public boolean isTaggedLootPickupItemEntity(org.bukkit.entity.Item itemEntity) {
        if (itemEntity == null) {
            return false;
        }
        try {
            Byte marker = itemEntity.getPersistentDataContainer()
                    .get(LOOT_PICKUP_TAG_KEY, PersistentDataType.BYTE);
            // Only a stored byte equal to 1 counts as tagged; a missing value or any error reading
            // the container gives false.
            return marker != null && marker.byteValue() == (byte) 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Queue direct pickup loot notifications for items picked up from loot-tagged world drops.
     *
     * Call this only after validating the picked item entity carries the loot-pickup tag.
     */
    public void queuePickedUpLootItemPart(Player player, ItemStack pickedItemStack, int pickedAmount) {
        if (player == null || pickedItemStack == null) {
            return;
        }
        if (pickedItemStack.getType().isAir()) {
            return;
        }
        if (pickedAmount <= 0) {
            return;
        }

        // A clone carries the picked amount, so the caller's stack keeps its own amount.
        ItemStack pickedPortion = pickedItemStack.clone();
        pickedPortion.setAmount(Math.max(1, pickedAmount));
        queueItemLootPart(player.getUniqueId(), pickedPortion, null, null, false);
    }

    /**
     * Weighted pick in which negative weights count as 0. Example weights 3, 0, 1 give total 4:
     * rolls 0 to 2 pick the first entry and roll 3 picks the third, and the zero-weight entry is
     * never chosen.
     */
    private DropTableDefinition.Entry pick(List<DropTableDefinition.Entry> entries) {
        if (entries == null || entries.isEmpty()) return null;
        int total = 0;
        for (DropTableDefinition.Entry e : entries) total += Math.max(0, e.weight);
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        int acc = 0;
        for (DropTableDefinition.Entry e : entries) {
            acc += Math.max(0, e.weight);
            if (roll < acc) return e;
        }
        return entries.get(entries.size() - 1);
    }

    private String formatLootAmount(double amount) {
        // Whole values print without decimals (5.0 becomes "5"); others print in plain form with
        // trailing zeros removed (2.50 becomes "2.5").
        if (Math.rint(amount) == amount) {
            return Long.toString((long) amount);
        }
        return java.math.BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    private String formatCurrencyDisplayName(String currencyId) {
        if (currencyId == null || currencyId.isBlank()) {
            return "Currency";
        }

        // Two ids have fixed names; any other id is split on runs of underscores and title-cased,
        // so "soul__coins" becomes "Soul Coins".
        if ("gold".equalsIgnoreCase(currencyId)) {
            return "Gold";
        }
        if ("runic_shards".equalsIgnoreCase(currencyId)) {
            return "Runic Shards";
        }

        String[] parts = currencyId.toLowerCase(Locale.ROOT).split("_+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? "Currency" : out.toString();
    }

    private void queueLootPart(UUID playerId, String lootPart) {
        if (playerId == null || lootPart == null || lootPart.isBlank()) {
            return;
        }

        // The lock covers both maps together, so adding a part and checking for a scheduled flush
        // cannot interleave with a flush removing them.
        synchronized (this) {
            pendingLootPartsByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(lootPart);
            // A flush is already pending, so this part goes out with that batch.
            if (pendingLootFlushTasksByPlayer.containsKey(playerId)) {
                return;
            }

            // The scheduled flush runs on the server thread after the aggregation window.
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> flushLootParts(playerId), LOOT_AGGREGATION_WINDOW_TICKS);
            pendingLootFlushTasksByPlayer.put(playerId, task);
        }
    }

    private void flushLootParts(UUID playerId) {
        List<String> parts;
        synchronized (this) {
            // Both entries are removed under the lock, so a part queued after this point starts a
            // new list and schedules a new task.
            pendingLootFlushTasksByPlayer.remove(playerId);
            parts = pendingLootPartsByPlayer.remove(playerId);
        }
        if (parts == null || parts.isEmpty()) {
            return;
        }

        Player player = plugin.getServer().getPlayer(playerId);
        // Parts for a player who has left are dropped, not kept for later.
        if (player == null || !player.isOnline()) {
            return;
        }

        // Parts are joined with commas, for example "[Loot] +5 Gold, +2 Runic Shards".
        player.sendMessage(net.kyori.adventure.text.Component.text("[Loot] " + String.join(", ", parts), net.kyori.adventure.text.format.NamedTextColor.GOLD));
    }

    public void tagLootPickupItemEntity(org.bukkit.entity.Item itemEntity) {
        if (itemEntity == null) {
            return;
        }
        try {
            // Stores byte 1, the value isTaggedLootPickupItemEntity checks for.
            itemEntity.getPersistentDataContainer().set(LOOT_PICKUP_TAG_KEY, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {
            // No-op: keep loot drops functioning even if we cannot tag this entity.
        }
    }

    private void queueItemLootPart(UUID playerId, ItemStack item, String runestoneItemId, String oraxenId, boolean droppedIntoWorld) {
        if (playerId == null || item == null || item.getType().isAir()) {
            return;
        }
        // The droppedIntoWorld flag selects "Drop 2x Name" over "+2 Name".
        String lootPart = formatItemLootPart(item, runestoneItemId, oraxenId, droppedIntoWorld);
        if (lootPart == null || lootPart.isBlank()) {
            return;
        }
        queueLootPart(playerId, lootPart);
    }

    private String formatItemLootPart(ItemStack item, String runestoneItemId, String oraxenId, boolean droppedIntoWorld) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        // Amounts below 1 are reported as 1.
        int amount = Math.max(1, item.getAmount());
        String displayName = formatItemDisplayName(item, runestoneItemId, oraxenId);
        if (droppedIntoWorld) {
            return "Drop " + amount + "x " + displayName;
        }
        return "+" + amount + " " + displayName;
    }

    /**
     * Name precedence: the item's own display name, then the given Runestone id, then the id
     * stored on the item, then the Oraxen id, then the material name.
     */
    private String formatItemDisplayName(ItemStack item, String runestoneItemId, String oraxenId) {
        if (item == null || item.getType().isAir()) {
            return "Item";
        }

        String plainDisplayName = extractPlainItemDisplayName(item);
        if (plainDisplayName != null && !plainDisplayName.isBlank()) {
            return plainDisplayName;
        }

        String resolvedRunestoneItemId = (runestoneItemId != null && !runestoneItemId.isBlank())
                ? runestoneItemId
                : extractRunestoneItemId(item);
        if (resolvedRunestoneItemId != null && !resolvedRunestoneItemId.isBlank()) {
            return prettifyItemIdentifier(resolvedRunestoneItemId);
        }

        if (oraxenId != null && !oraxenId.isBlank()) {
            return applyDormantOraxenItemLabelTemplate(oraxenId, prettifyItemIdentifier(oraxenId));
        }

        return prettifyItemIdentifier(item.getType().name());
    }

    private String extractPlainItemDisplayName(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        try {
            net.kyori.adventure.text.Component displayName = meta.displayName();
            if (displayName == null) {
                return null;
            }
            // Serialising to plain text removes colours and formatting from the shown name.
            return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(displayName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String extractRunestoneItemId(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc == null) {
            return null;
        }
        try {
            // Reads the Runestone item id string from item meta; an absent value or a read error
            // yields null.
            return pdc.getOrDefault(ItemPdcKeys.ITEM_ID, PersistentDataType.STRING, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String prettifyItemIdentifier(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return "Item";
        }
        // Colons and hyphens become underscores before title-casing, so "oraxen:ruby-gem" becomes
        // "Oraxen Ruby Gem" and DIAMOND_SWORD becomes "Diamond Sword".
        String normalized = rawId.replace(':', '_').replace('-', '_').toLowerCase(Locale.ROOT);
        String[] parts = normalized.split("_+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? "Item" : out.toString();
    }

    /**
     * While the template flag is false, the prettified fallback label is returned unchanged.
     */
    private String applyDormantOraxenItemLabelTemplate(String oraxenId, String fallbackLabel) {
        if (!ORAXEN_ITEM_LABEL_TEMPLATE_ENABLED) {
            return fallbackLabel;
        }
        return ORAXEN_ITEM_LABEL_TEMPLATE.replace("{id}", oraxenId != null ? oraxenId : "unknown");
    }
}
