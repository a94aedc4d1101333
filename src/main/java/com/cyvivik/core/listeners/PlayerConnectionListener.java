/*
 * Loads and saves per-player economy and profile data around join and quit, keeps players without
 * a permission out of the creative_flat world, and hands out a one-time starter kit. On join, the
 * steps run in a fixed order: profile load, balances, pending auction items, the world gate, the
 * kit grant, then a manual refresh. The kit grant waits on PlayerDataManager.whenLoaded and stores
 * a toggle in the loaded profile before saving it, so later joins skip the grant. Starter manuals
 * carry a tag and a version in their persistent data, and any copy with a version below the
 * configured one is swapped for a freshly built book.
 */
package com.cyvivik.core.listeners;

import com.cyvivik.core.auction.AuctionManager;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.data.CurrencyDataStore;
import com.cyvivik.core.economy.BankManager;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.items.OraxenBridge;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.teleport.core.SpawnManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles player join/quit for cleanup and synchronization.
 */
public class PlayerConnectionListener implements Listener {

    /**
     * Compared case-insensitively, so a world named "Creative_Flat" also counts as this world.
     */
    private static final String CREATIVE_WORLD = "creative_flat";
    /**
     * Holding this permission exempts a player from all three creative_flat gates: join, teleport
     * and respawn.
     */
    private static final String CREATIVE_ACCESS_PERMISSION = "runestonecore.world.creative_flat.access";

    /**
     * Returns false for a null world, so callers can pass the world of a location that might be
     * missing.
     */
    private static boolean isCreativeFlat(World world) {
        return world != null && CREATIVE_WORLD.equalsIgnoreCase(world.getName());
    }

    /**
     * Prefers the configured SpawnManager spawn. Otherwise it uses the spawn point of the first
     * loaded world in Bukkit's list. It returns null only when neither exists, and each caller
     * then leaves the player where they are.
     */
    private static Location fallbackSpawn() {
        Location spawn = SpawnManager.getSpawn();
        if (spawn != null) return spawn;
        // The isEmpty check avoids an IndexOutOfBoundsException when no worlds are loaded.
        World primary = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        return primary != null ? primary.getSpawnLocation() : null;
    }

    /**
     * HIGHEST runs after LOWEST through HIGH handlers and before MONITOR.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Runs before the kit grant, which waits on PlayerDataManager.whenLoaded for this player's
        // profile.
        PlayerDataManager.onJoin(event.getPlayer());

        // Load persisted balances on join.
        CurrencyDataStore.load(event.getPlayer());
        // Bank balances come from player data, unless this session still holds the account.
        if (BankManager.get(event.getPlayer().getUniqueId()) == null) BankManager.load(event.getPlayer().getUniqueId());

        // Deliver any pending auction items.
        AuctionManager ah = AuctionManager.getInstance();
        // getInstance can return null, and then pending auction deliveries are skipped for this
        // join.
        if (ah != null) {
            ah.deliverPendingItems(event.getPlayer());
        }

        // Permission gate for special worlds (e.g., creative_flat)
        try {
            // A player who logged out inside creative_flat rejoins there with no teleport event,
            // so the world has to be checked here as well as in onPlayerTeleport.
            if (!event.getPlayer().hasPermission(CREATIVE_ACCESS_PERMISSION) && isCreativeFlat(event.getPlayer().getWorld())) {
                Location dest = fallbackSpawn();
                // With no fallback destination the player stays in creative_flat and gets no
                // message.
                if (dest != null) {
                    event.getPlayer().teleport(dest);
                    event.getPlayer().sendMessage("You do not have access to " + CREATIVE_WORLD + ".");
                }
            }
        } catch (Throwable ignored) {}

        // Grant the starter kit once.
        maybeGrantStarterKit(event.getPlayer());

        // Refresh outdated starter manuals in the player's inventory or ender chest
        // so their in-game copy matches the current configuration.
        try { refreshStarterManualsForPlayer(event.getPlayer()); } catch (Throwable ignored) {}
    }

    /**
     * MONITOR runs after every other priority, so other quit handlers have already seen the player
     * when the saves below happen.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Persist balances and remove in-memory data
        CurrencyDataStore.save(event.getPlayer());
        // Bank and currency saves run before EconomyManager.removeData and
        // PlayerDataManager.onQuit discard in-memory state for this UUID.
        BankManager.save(event.getPlayer().getUniqueId());
        EconomyManager.removeData(event.getPlayer().getUniqueId());
        PlayerDataManager.onQuit(event.getPlayer());
    }

    // Prevent teleports *into* creative_flat for players without permission.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Guards against a null event or player before any permission or world lookup.
        if (event == null || event.getPlayer() == null) return;
        // With no destination there is no world to test, so the teleport is left alone.
        if (event.getTo() == null) return;
        // Players with the permission pass through unchanged.
        if (event.getPlayer().hasPermission(CREATIVE_ACCESS_PERMISSION)) return;
        if (!isCreativeFlat(event.getTo().getWorld())) return;

        Location dest = fallbackSpawn();
        // If no fallback spawn exists, the teleport into creative_flat is allowed to go ahead.
        if (dest == null) return;

        // The original teleport is cancelled and a new one is issued. That new teleport fires this
        // handler again, and because its destination is outside creative_flat it returns at the
        // world check.
        event.setCancelled(true);
        try {
            event.getPlayer().teleport(dest);
            event.getPlayer().sendMessage("You do not have access to " + CREATIVE_WORLD + ".");
        } catch (Throwable ignored) {}
    }

    // If respawn tries to drop you in creative_flat, redirect for unauthorized players.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Guards against a null event or player.
        if (event == null || event.getPlayer() == null) return;
        if (event.getPlayer().hasPermission(CREATIVE_ACCESS_PERMISSION)) return;
        // A null respawn location maps to a null world, which isCreativeFlat treats as not
        // creative_flat, so the respawn is left alone.
        if (!isCreativeFlat(event.getRespawnLocation() == null ? null : event.getRespawnLocation().getWorld())) return;

        Location dest = fallbackSpawn();
        // Only the respawn location changes here. Unlike the join and teleport gates, no message
        // is sent.
        if (dest != null) event.setRespawnLocation(dest);
    }

    /**
     * Default profile toggle key that records a finished grant. getStarterKitToggleKey lets config
     * override it.
     */
    private static final String STARTER_KIT_GRANTED_TOGGLE_KEY = "starter_kit.granted";
    /**
     * Marks compasses built by buildHubCompassItem. isTaggedHubCompass reads it.
     */
    private static final NamespacedKey HUB_COMPASS_TAG_KEY = new NamespacedKey("runestonecore", "starter_hub_compass");
    /**
     * Presence of this byte marks a book as a starter manual for isCandidateManual.
     */
    private static final NamespacedKey STARTER_MANUAL_TAG_KEY = new NamespacedKey("runestonecore", "starter_manual");
    /**
     * Integer stamped on each manual and compared against starter_kit.manual_book.version when
     * refreshing.
     */
    private static final NamespacedKey STARTER_MANUAL_VERSION_KEY = new NamespacedKey("runestonecore", "starter_manual_version");

    /**
     * Checks the config gates, then defers the real work until the player's profile has loaded.
     * The toggle is set on first join and also for a returning player who lacks it, but items are
     * given only on first join.
     */
    private static void maybeGrantStarterKit(Player player) {
        if (player == null || !player.isOnline()) return;
        if (!CoreConfig.getBoolean("starter_kit.enabled", true)) return;

        // The newer give_on_first_join key falls back to first_join_only, which itself defaults to
        // true. For example, with only first_join_only: false set, giveOnFirstJoin is false, and
        // no kit is given and no toggle is written.
        boolean giveOnFirstJoin = CoreConfig.getBoolean(
                "starter_kit.give_on_first_join",
                CoreConfig.getBoolean("starter_kit.first_join_only", true)
        );
        if (!giveOnFirstJoin) return;

        final var uuid = player.getUniqueId();
        // hasPlayedBefore is read now, at join time, rather than inside the whenLoaded callback,
        // which may run later.
        final boolean firstJoin = !player.hasPlayedBefore();

        // The callback receives the loaded profile. A null profile ends the grant without setting
        // the toggle.
        PlayerDataManager.whenLoaded(uuid, core -> {
            if (core == null) return;

            // Fetch a fresh player reference for item giving.
            Player online = Bukkit.getPlayer(uuid);
            // The player may have left before the profile finished loading. In that case nothing
            // is granted or saved.
            if (online == null || !online.isOnline()) return;

            String toggleKey = getStarterKitToggleKey();
            boolean shouldGrant = false;
            // Locking on the profile object means two callbacks for the same profile cannot both
            // see the toggle as unset and grant twice.
            synchronized (core) {
                // If the toggle is already true, the callback returns before the save below, so
                // repeat joins cost no write.
                if (Boolean.TRUE.equals(core.getToggles().get(toggleKey))) return;
                core.getToggles().put(toggleKey, true);
                // The toggle is set even when firstJoin is false. A returning player who predates
                // the kit is therefore marked as granted and never receives it later.
                shouldGrant = firstJoin;
            }

            // Give items only when this is the player's first join.
            if (shouldGrant) {
                // Items are given outside the lock, after the toggle is already recorded.
                grantStarterKit(online);
            }

            // Persist the toggle update.
            PlayerDataManager.markDirty(uuid);
            // A failed save is only logged. The in-memory toggle stays true for the rest of the
            // session.
            PlayerDataManager.saveNow(uuid).exceptionally(t -> {
                LogUtil.warn("Failed to persist starter kit grant state for " + uuid + ": " + t.getMessage());
                return null;
            });
        });
    }

    /**
     * A missing or blank config value falls back to the default. Otherwise the value is trimmed,
     * so " kit.v2 " becomes "kit.v2".
     */
    private static String getStarterKitToggleKey() {
        String configured = CoreConfig.getString("starter_kit.granted_toggle_key", STARTER_KIT_GRANTED_TOGGLE_KEY);
        if (configured == null || configured.isBlank()) {
            return STARTER_KIT_GRANTED_TOGGLE_KEY;
        }
        return configured.trim();
    }

    /**
     * Each kit part is enabled on its own. gaveAny records whether at least one item was handed
     * over, and only then are the messages sent.
     */
    private static void grantStarterKit(Player player) {
        if (player == null || !player.isOnline()) return;

        boolean gaveAny = false;

        if (CoreConfig.getBoolean("starter_kit.hub_compass.enabled", true)) {
            ItemStack compass = buildHubCompassItem();
            // The compass is given only if it was built as a RECOVERY_COMPASS.
            if (compass != null && compass.getType() == Material.RECOVERY_COMPASS) {
                giveOrDrop(player, compass);
                gaveAny = true;
            }
        }

        if (CoreConfig.getBoolean("starter_kit.manual_book.enabled", true)) {
            ItemStack manual = buildStarterManualBook();
            // The manual is given only if it was built as a WRITTEN_BOOK.
            if (manual != null && manual.getType() == Material.WRITTEN_BOOK) {
                giveOrDrop(player, manual);
                gaveAny = true;
            }
        }

        // Each entry in the starter_kit.items map list names an item by "id", falling back to
        // "material" when "id" is blank or absent.
        for (Map<?, ?> raw : getStarterKitItemEntries()) {
            if (raw == null || raw.isEmpty()) continue;

            String id = asConfigString(raw.get("id"));
            if (id.isBlank()) {
                id = asConfigString(raw.get("material"));
            }

            // A missing or unparsable amount becomes 1, and the result is clamped to the range
            // 1..64.
            int amount = clampItemAmount(raw.get("amount"));
            ItemStack stack = buildConfiguredStarterItem(id, amount);
            // Unresolvable entries are skipped. A warning is logged only when an id was actually
            // given, so empty entries are skipped silently.
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
                if (!id.isBlank()) {
                    LogUtil.warn("Skipping starter kit item with unknown id/material: " + id);
                }
                continue;
            }

            giveOrDrop(player, stack);
            gaveAny = true;
        }

        // The bookbag is off by default and is added after the configured item list.
        if (CoreConfig.getBoolean("starter_kit.oraxen_bookbag.enabled", false)) {
            if (grantConfiguredStarterBookbag(player)) gaveAny = true;
        }

        // Both messages are sent only when at least one item went into the inventory or was
        // dropped.
        if (gaveAny) {
            Messages.sendSuccess(player, "<green>You received your starter kit.</green>");
            Messages.sendInfo(player, "<gray>Your Recovery Compass opens the Login Hub.</gray>");
        }
    }

    /**
     * Builds a new compass and returns a clone of it. The result is null only if
     * buildHubCompassItem returns null.
     */
    public static ItemStack createLoginHubCompassItem() {
        ItemStack stack = buildHubCompassItem();
        return stack == null ? null : stack.clone();
    }

    /**
     * Returns true once the compass is handed over, whether it went into the inventory or was
     * dropped at the player's feet. Returns false if the player is offline or the build failed.
     */
    public static boolean giveLoginHubCompassItem(Player player) {
        if (player == null || !player.isOnline()) return false;
        ItemStack compass = createLoginHubCompassItem();
        if (compass == null || compass.getType() != Material.RECOVERY_COMPASS) return false;
        giveOrDrop(player, compass);
        return true;
    }

    /**
     * The name and lore come from config as tag-formatted strings that Messages.parse turns into
     * components. The lore list is read through ConfigManager.getStringListRouted with a two-line
     * default.
     */
    private static ItemStack buildHubCompassItem() {
        ItemStack stack = new ItemStack(Material.RECOVERY_COMPASS, 1);
        ItemMeta meta = stack.getItemMeta();

        // Without item meta, the result is a plain untagged compass, which isTaggedHubCompass
        // would reject.
        if (meta == null) return stack;

        String name = CoreConfig.getString("starter_kit.hub_compass.name", "<gold>Login Hub Compass</gold>");
        List<String> loreLines = ConfigManager.getStringListRouted("starter_kit.hub_compass.lore", List.of(
                "<gray>Right-click to open the Login Hub.</gray>",
                "<dark_gray>Starter Kit item.</dark_gray>"
        ));

        meta.displayName(Messages.parse(name));
        // An empty lore list in config leaves the compass with no lore at all.
        if (!loreLines.isEmpty()) {
            List<Component> lore = new ArrayList<>(loreLines.size());
            for (String line : loreLines) lore.add(Messages.parse(line));
            meta.lore(lore);
        }

        // Tag so we can detect this specific compass.
        meta.getPersistentDataContainer().set(HUB_COMPASS_TAG_KEY, PersistentDataType.BYTE, (byte) 1);

        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * True only for a recovery compass carrying the hub tag. Only the tag's presence is checked,
     * not its byte value.
     */
    private static boolean isTaggedHubCompass(ItemStack stack) {
        if (stack == null) return false;
        if (stack.getType() != Material.RECOVERY_COMPASS) return false;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(HUB_COMPASS_TAG_KEY, PersistentDataType.BYTE);
    }

    /**
     * Builds a written book from the configured title, author, pages and version, then tags it so
     * refreshManualsInInventory can recognize and replace it later.
     */
    private static ItemStack buildStarterManualBook() {
        ItemStack stack = new ItemStack(Material.WRITTEN_BOOK, 1);
        org.bukkit.inventory.meta.ItemMeta rawMeta = stack.getItemMeta();

        // If the meta is not a BookMeta, a plain untagged book is returned, and isCandidateManual
        // will later pass over it.
        if (!(rawMeta instanceof BookMeta meta)) return stack;

        // asConfigString maps null to "" and trims, so a null or whitespace-only title falls back
        // to the default. The author is handled the same way.
        String title = asConfigString(CoreConfig.getString("starter_kit.manual_book.title", "Runestone Vale Manual"));
        if (title.isBlank()) title = "Runestone Vale Manual";
        String author = asConfigString(CoreConfig.getString("starter_kit.manual_book.author", "Runestone Vale"));
        if (author.isBlank()) author = "Runestone Vale";
        // This number is stamped on the book. Raising it in config makes the next refresh replace
        // older copies.
        int version = CoreConfig.getInt("starter_kit.manual_book.version", 1);

        // These 18 pages are used only when the config has no starter_kit.manual_book.pages list.
        List<String> defaultPages = List.of(
            // 1. Welcome
            "Welcome to Runestone Vale!\n\n" +
            "Fantasy MMORPG-style survival. Progression, skills, danger, economy, discovery, and long-term world building.",

            // 2. Not Vanilla
            "What makes RV different\n\n" +
            "Not plain vanilla. Custom progression, systems, economy, land and custom items/resources.",

            // 3. Starter Items
            "Starter kit & first login\n\n" +
            "Keep your starter items. The backpack/manual/compass are useful. Focus on food, shelter, and a home.",

            // 4. First Mission
            "First 10 minutes\n\n" +
            "Gather wood and food. Stay aware of danger. Start progressing naturally. Find a safe place and set home.",

            // 5. First Hour
            "First hour goals\n\n" +
            "Secure basics, explore carefully, let skills grow. Use /sethome and return with /home or /spawn.",

            // 6. Skills
            "Skills & progression\n\n" +
            "Skills grow through play: exploration, mining, forestry, combat, etc. Play naturally first, min-max later.",

            // 7. Combat
            "Combat, health & danger\n\n" +
            "Health and combat differ from vanilla. Mobs may be stronger/scaled. Play carefully early on.",

            // 8. Death
            "Death & graves\n\n" +
            "Learn recovery before risky trips. Recover calmly and safely to avoid losing progress.",

            // 9. Land/Claims
            "Land, claims & safety\n\n" +
            "Protect builds/storage early. Trust carefully and learn claim tools before expanding.",

            // 10. Town Culture
            "Towns & community\n\n" +
            "Part of a larger server vision. Some systems may still be growing. Help and feedback are welcome.",

            // 11. Economy
            "Economy basics\n\n" +
            "Money and trading matter. Do not instantly sell unusual/custom-looking items. Learn value over time.",

            // 12. Travel
            "Travel & utility\n\n" +
            "Travel commands matter. They keep you safe and help you regroup when lost.",

            // 13. Commands
            "Essential commands\n\n" +
            "/spawn  /sethome  /home  /back\n" +
            "/tpa <player>  /tpahere <player>\n" +
            "/tpaccept  /tpacc  /tpacancel  /tpac",

            // 14. Progress
            "Progress & daily\n\n" +
            "/daily  /skills\n" +
            "/balance or /bal\n" +
            "/pay <player> <amount>",

            // 15. Lost?
            "If you get lost\n\n" +
            "Get safe. Get food. Set a home. Learn graves, claims, and economy basics. Let skills level naturally.",

            // 16. Mistakes
            "Common mistakes\n\n" +
            "Treating server like vanilla. Wandering too far too early. Ignoring claims. Tossing custom items. Selling everything too fast. Ignoring commands.",

            // 17. Bedrock
            "Bedrock notes\n\n" +
            "Bedrock is supported. Some UI/commands may feel different. Commands and this manual help.",

            // 18. Final
            "Final advice\n\n" +
            "Steady, long-term play wins. Learn systems instead of rushing. Welcome to Runestone Vale!"
        );
        List<String> pageTexts = ConfigManager.getStringListRouted("starter_kit.manual_book.pages", defaultPages);

        List<Component> pageComponents = new ArrayList<>(pageTexts.size());
        // Pages are plain text components, so formatting tags in configured page text are not
        // parsed, unlike the compass name. A null entry becomes an empty page.
        for (String p : pageTexts) pageComponents.add(Component.text(p == null ? "" : p));

        meta.setTitle(title);
        meta.setAuthor(author);
        meta.pages(pageComponents);

        // Tag the item so we can safely refresh existing copies later.
        meta.getPersistentDataContainer().set(STARTER_MANUAL_TAG_KEY, PersistentDataType.BYTE, (byte) 1);
        // The configured version is stored so getStarterManualVersion can compare it on later
        // joins.
        meta.getPersistentDataContainer().set(STARTER_MANUAL_VERSION_KEY, PersistentDataType.INTEGER, version);

        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Returns true only when a bag was built and handed over. Each failing step logs a warning and
     * returns false.
     */
    private static boolean grantConfiguredStarterBookbag(Player player) {
        String itemId = asConfigString(CoreConfig.getString("starter_kit.oraxen_bookbag.item_id", ""));
        if (itemId.isBlank()) {
            LogUtil.warn("Starter kit Oraxen bookbag is enabled, but item_id is blank. Skipping.");
            return false;
        }

        // The amount is at least 1 with no upper cap here, unlike configured items, which
        // clampItemAmount caps at 64.
        int amount = Math.max(1, CoreConfig.getInt("starter_kit.oraxen_bookbag.amount", 1));

        OraxenBridge oraxen = resolveOraxenBridge();
        if (!oraxen.isOraxenPresent()) {
            LogUtil.warn("Starter kit Oraxen bookbag '" + itemId + "' skipped because Oraxen is not available.");
            return false;
        }

        if (!oraxen.isOraxenItem(itemId)) {
            LogUtil.warn("Starter kit Oraxen bookbag id '" + itemId + "' was not found. Skipping.");
            return false;
        }

        ItemStack bag = oraxen.buildOraxenItem(itemId, amount);
        if (bag == null || bag.getType() == Material.AIR || bag.getAmount() <= 0) {
            LogUtil.warn("Starter kit Oraxen bookbag id '" + itemId + "' could not be built. Skipping.");
            return false;
        }

        giveOrDrop(player, bag);
        return true;
    }

    /**
     * Uses the shared bridge from RunestoneItemManager when one is available. A null manager, a
     * null bridge or any thrown error falls back to a new OraxenBridge for this call.
     */
    private static OraxenBridge resolveOraxenBridge() {
        try {
            RunestoneItemManager manager = RunestoneItemManager.get();
            if (manager != null && manager.getOraxen() != null) {
                return manager.getOraxen();
            }
        } catch (Throwable ignored) {
            // Fall back to local bridge.
        }
        return new OraxenBridge();
    }

    /**
     * Reads starter_kit.items as a list of maps. A missing section or a null list yields an empty
     * list, so the caller's loop simply does nothing.
     */
    private static List<Map<?, ?>> getStarterKitItemEntries() {
        ConfigurationSection section = ConfigManager.getSection("starter_kit");
        if (section == null) return Collections.emptyList();
        List<Map<?, ?>> entries = section.getMapList("items");
        return entries == null ? Collections.emptyList() : entries;
    }

    /**
     * String.valueOf lets non-string config values through, so the number 5 becomes "5". Null
     * becomes "".
     */
    private static String asConfigString(Object value) {
        if (value == null) return "";
        return String.valueOf(value).trim();
    }

    /**
     * Examples: 12 stays 12, "12" parses to 12, "abc" becomes 1, 0 or -3 become 1, 100 becomes 64,
     * and 2.9 becomes 2 because intValue truncates.
     */
    private static int clampItemAmount(Object value) {
        int amount = 1;
        if (value instanceof Number number) {
            amount = number.intValue();
        } else if (value != null) {
            try {
                amount = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                amount = 1;
            }
        }
        if (amount < 1) return 1;
        return Math.min(64, amount);
    }

    /**
     * Lowercases the id and strips a "minecraft:" prefix, then tries Material.matchMaterial and,
     * failing that, Material.valueOf on the uppercase form. For example, "minecraft:OAK_LOG"
     * becomes "oak_log" and resolves to OAK_LOG. An unknown name returns null.
     */
    private static Material resolveMaterial(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("minecraft:")) {
            id = id.substring("minecraft:".length());
        }
        Material material = Material.matchMaterial(id);
        if (material != null) return material;

        try {
            return Material.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolution order: an "oraxen:" prefix goes to Oraxen only; otherwise a vanilla material is
     * tried, then RunestoneItemsAPI, then Oraxen with the bare id. The first non-air,
     * positive-amount result wins, and null means nothing matched.
     */
    private static ItemStack buildConfiguredStarterItem(String rawId, int amount) {
        if (rawId == null || rawId.isBlank()) return null;

        String id = rawId.trim();
        if (id.isEmpty()) return null;

        // The prefix test ignores case, so "ORAXEN:bag" is looked up as "bag". A bare "oraxen:"
        // returns null.
        if (id.regionMatches(true, 0, "oraxen:", 0, "oraxen:".length())) {
            String oraxenId = id.substring("oraxen:".length()).trim();
            if (oraxenId.isEmpty()) return null;
            return buildOraxenItemById(oraxenId, amount);
        }

        Material material = resolveMaterial(id);
        if (material != null && material != Material.AIR) {
            // The amount is clamped to 1..64 again here, independently of the caller.
            return new ItemStack(material, Math.max(1, Math.min(64, amount)));
        }

        String normalizedCustomId = id;
        // Strips a "minecraft:" prefix in any letter case, so custom lookups receive the plain id.
        if (normalizedCustomId.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())) {
            normalizedCustomId = normalizedCustomId.substring("minecraft:".length());
        }

        // The custom item API result is used only if it is non-air with a positive amount.
        // Otherwise the bare id is tried as an Oraxen item.
        ItemStack runestoneItem = RunestoneItemsAPI.getItemStack(normalizedCustomId, amount);
        if (runestoneItem != null && runestoneItem.getType() != Material.AIR && runestoneItem.getAmount() > 0) {
            return runestoneItem;
        }

        return buildOraxenItemById(normalizedCustomId, amount);
    }

    /**
     * Returns null when Oraxen is absent, the id is unknown, or the built stack is air or empty.
     * The amount is raised to at least 1.
     */
    private static ItemStack buildOraxenItemById(String id, int amount) {
        if (id == null || id.isBlank()) return null;

        OraxenBridge oraxen = resolveOraxenBridge();
        if (!oraxen.isOraxenPresent()) return null;
        if (!oraxen.isOraxenItem(id)) return null;

        ItemStack built = oraxen.buildOraxenItem(id, Math.max(1, amount));
        if (built == null || built.getType() == Material.AIR || built.getAmount() <= 0) {
            return null;
        }
        return built;
    }

    /**
     * addItem returns whatever did not fit, keyed by argument index. Each non-empty leftover is
     * dropped at the player's location, so a full inventory never loses kit items.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return;

        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
        if (leftovers.isEmpty()) return;

        for (ItemStack leftover : leftovers.values()) {
            if (leftover == null || leftover.getType() == Material.AIR || leftover.getAmount() <= 0) continue;
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Refresh starter manuals in the given player's inventory or enderchest
     * when their stored version is older than the configured version.
     * Returns number of manuals refreshed.
     */
    public static int refreshStarterManualsForPlayer(Player player) {
        // Returns 0 without scanning when the player is offline or the manual part of the kit is
        // disabled.
        if (player == null || !player.isOnline()) return 0;
        if (!CoreConfig.getBoolean("starter_kit.manual_book.enabled", true)) return 0;

        // This is the same config key buildStarterManualBook stamps, so freshly built books never
        // count as outdated.
        int currentVersion = CoreConfig.getInt("starter_kit.manual_book.version", 1);
        int replaced = 0;

        // Check player inventory
        try {
            // The inventory and the ender chest each have their own try, so an error in one still
            // lets the other be scanned and counted.
            replaced += refreshManualsInInventory(player.getInventory(), currentVersion);
        } catch (Throwable ignored) {}

        // Check ender chest
        try {
            if (player.getEnderChest() != null) {
                replaced += refreshManualsInInventory(player.getEnderChest(), currentVersion);
            }
        } catch (Throwable ignored) {}

        return replaced;
    }

    /**
     * Scans slot by slot. An outdated manual's whole slot is replaced by one freshly built book
     * carrying the current title, pages and version.
     */
    private static int refreshManualsInInventory(org.bukkit.inventory.Inventory inv, int currentVersion) {
        if (inv == null) return 0;
        int replaced = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (!isCandidateManual(it)) continue;
            int ver = getStarterManualVersion(it);
            // Untagged legacy books read as version 0. With a configured version of 1, 0 < 1, so
            // they are replaced.
            if (ver < currentVersion) {
                ItemStack fresh = buildStarterManualBook();
                inv.setItem(i, fresh);
                replaced++;
            }
        }
        return replaced;
    }

    /**
     * Accepts a written book that carries the starter tag, or an untagged book whose title and
     * author match the defaults exactly.
     */
    private static boolean isCandidateManual(ItemStack stack) {
        if (stack == null || stack.getType() != Material.WRITTEN_BOOK) return false;
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof BookMeta bm)) return false;
        // Only treat tagged/known starter manuals
        if (meta.getPersistentDataContainer().has(STARTER_MANUAL_TAG_KEY, PersistentDataType.BYTE)) return true;
        // Fallback: check title/author equality
        return isLegacyManualTitleAuthor(bm);
    }

    /**
     * A missing meta, a missing version, a negative version or any thrown error all read as 0.
     */
    private static int getStarterManualVersion(ItemStack stack) {
        try {
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return 0;
            Integer v = meta.getPersistentDataContainer().get(STARTER_MANUAL_VERSION_KEY, PersistentDataType.INTEGER);
            return v == null ? 0 : Math.max(0, v);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The match is exact and case-sensitive against the default title "Runestone Vale Manual" and
     * author "Runestone Vale". Any written book with that exact pair qualifies.
     */
    private static boolean isLegacyManualTitleAuthor(BookMeta meta) {
        if (meta == null) return false;
        String title = meta.getTitle();
        String author = meta.getAuthor();
        if (title == null || author == null) return false;
        // Treat previous default title/author combos as legacy
        return ("Runestone Vale Manual".equals(title) && "Runestone Vale".equals(author));
    }

    /**
     * Force-refresh all online players' starter manuals.
     * Returns total number of manuals updated.
     */
    public static int refreshStarterManualsForOnlinePlayers() {
        // Sums the per-player counts. Offline or disabled cases add 0.
        int total = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            total += refreshStarterManualsForPlayer(p);
        }
        return total;
    }

}
