/*
 * Holds the active economy provider and a per-player cache of wallet records, and sells items to a
 * vendor according to the vendor_sell config. init clears the cache and installs a
 * MultiCurrencyEconomy wrapping a CoreEconomy. setProvider can replace that provider later, and
 * shutdown clears both the cache and the provider. A sale runs through doVendorSell, which first
 * rejects restricted items. It then takes a unit price from head tags, an item id tag or the
 * material, and applies tax. A preview stops there; a real sale takes the items from the main
 * hand, deposits the net through the provider and gives the items back if the deposit fails.
 */
package com.cyvivik.core.economy;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.data.CurrencyDataStore;
import com.cyvivik.core.items.ItemPdcKeys;
import com.cyvivik.core.logging.LogUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class EconomyManager {
    /**
     * Set by init or setProvider and reset to null by shutdown, so code reading it through
     * getProvider must handle null, as doVendorSell does before depositing.
     */
    private static EconomyProvider provider;
    /**
     * Keyed by player UUID; computeIfAbsent on this concurrent map builds at most one record per
     * id. Entries stay until removeData, init or shutdown removes them.
     */
    private static final Map<UUID, PlayerEconomyData> walletData = new ConcurrentHashMap<>();

    private EconomyManager() {}

    public static void init() {
        // Cached records are dropped, so each is rebuilt on its next access, and an offline
        // player's record is reloaded from the saved store.
        walletData.clear();
        CoreEconomy core = new CoreEconomy();
        provider = new MultiCurrencyEconomy(core, false);
        LogUtil.info("Core Economy System Loaded (Provider: " + getProviderName() + ").");
    }

    public static void shutdown() {
        walletData.clear();
        provider = null;
    }

    public static void setProvider(EconomyProvider custom) {
        // A null provider is refused and logged, and the provider already installed stays active.
        if (custom == null) {
            LogUtil.error("Attempted to set null economy provider");
            return;
        }
        provider = custom;
        LogUtil.info("Economy provider replaced by: " + custom.getClass().getSimpleName());
    }

    public static EconomyProvider getProvider() { return provider; }

    public static PlayerEconomyData getData(Player player) {
        // A null player gets a fresh record that is not cached, so changes made to it are not
        // kept.
        if (player == null) return new PlayerEconomyData();
        return getData(player.getUniqueId());
    }

    public static PlayerEconomyData getData(UUID playerId) {
        if (playerId == null) return new PlayerEconomyData();
        // Creates and caches a record on first access (an offline player's starts from the saved
        // balances, so changes to it build on them); later calls return that same instance until
        // removeData.
        return walletData.computeIfAbsent(playerId, id -> {
            PlayerEconomyData data = new PlayerEconomyData();
            if (Bukkit.getPlayer(id) == null) data.loadFromMap(CurrencyDataStore.readSaved(id));
            return data;
        });
    }

    /**
     * The next getData for this id builds a new record, reloading saved balances if the player is
     * offline.
     */
    public static void removeData(UUID playerId) {
        if (playerId != null) walletData.remove(playerId);
    }

    public static String getPrimaryCurrencyId() {
        Currency primary = CurrencyRegistry.getPrimary();
        // Falls back to the id gold when no primary currency is registered.
        return primary != null ? primary.getId() : "gold";
    }

    public static String getProviderName() {
        if (provider == null) return "None";
        return provider.getClass().getSimpleName();
    }

    /* ===================================================================== */
    /* Vendor Sell (config-driven)                                           */
    /* ===================================================================== */

    public static final class VendorSellResult {
        /**
         * preview echoes the mode the call ran in, including on failures; before pricing succeeds,
         * the money fields are zero and the currency fields are null.
         */
        public final boolean success;
        public final boolean preview;
        public final String reason; // null on success/preview
        public final String itemDisplay;
        /**
         * Holds the requested amount in most results; the over-amount and not-enough-in-hand
         * rejections report the count actually held instead.
         */
        public final int amount;
        public final double unitPrice; // gross unit
        public final double gross;     // gross total
        public final double tax;       // tax total
        public final double net;       // net total credited
        public final String currencyId;
        public final String currencySymbol;
        private VendorSellResult(boolean success, boolean preview, String reason,
                                 String itemDisplay, int amount, double unitPrice,
                                 double gross, double tax, double net,
                                 String currencyId, String currencySymbol) {
            this.success = success;
            this.preview = preview;
            this.reason = reason;
            this.itemDisplay = itemDisplay;
            this.amount = amount;
            this.unitPrice = unitPrice;
            this.gross = gross;
            this.tax = tax;
            this.net = net;
            this.currencyId = currencyId;
            this.currencySymbol = currencySymbol;
        }
    }

    private static ConfigurationSection vendorRoot() {
        return ConfigManager.getSection("vendor_sell");
    }

    private static String resolveVendorCurrencyId() {
        ConfigurationSection root = vendorRoot();
        // A missing section and a missing key both mean primary.
        String cfg = root != null ? root.getString("currency", "primary") : "primary";
        if (cfg == null || cfg.equalsIgnoreCase("primary")) return getPrimaryCurrencyId();
        // An unregistered currency id is kept as configured only when
        // use_primary_currency_if_missing is set to false; by default the primary is used instead.
        boolean fallback = root != null && root.getBoolean("use_primary_currency_if_missing", true);
        if (!CurrencyRegistry.exists(cfg) && fallback) return getPrimaryCurrencyId();
        return cfg;
    }

    private static boolean vendorEnabled() {
        ConfigurationSection root = vendorRoot();
        // A missing vendor_sell section disables selling, even though enabled itself defaults to
        // true.
        return root != null && root.getBoolean("enabled", true);
    }

    private static boolean vendorCommandsEnabled() {
        ConfigurationSection root = vendorRoot();
        return root != null && root.getConfigurationSection("commands") != null &&
                root.getConfigurationSection("commands").getBoolean("enabled", true);
    }

    /**
     * Returns a two-element array of tax then net. If tax is off or unconfigured, tax is 0 and net
     * is gross unchanged. Example: gross 25.00 at 10 percent gives tax 2.50 and net 22.50.
     */
    private static double[] computeTax(double gross) {
        ConfigurationSection root = vendorRoot();
        if (root == null) return new double[]{0, gross};
        ConfigurationSection tax = root.getConfigurationSection("tax");
        if (tax == null || !tax.getBoolean("enabled", false)) return new double[]{0, gross};
        // A negative percent is clamped to 0. A percent above 100 makes taxAmt exceed gross, and
        // net is then clamped to 0.
        double pct = Math.max(0, tax.getDouble("percent", 0));
        double taxAmt = gross * (pct / 100.0);
        double net = Math.max(0, gross - taxAmt);
        return new double[]{round2(taxAmt), round2(net)};
    }

    /**
     * Rounds to two decimals via Math.round on hundredths, e.g. 3.456 → 345.6 → 346 → 3.46.
     */
    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** Preview vendor sell for exact ItemStack and amount; does not mutate inventory. */
    public static VendorSellResult previewVendorSell(Player player, ItemStack stack, int amount) {
        return doVendorSell(player, stack, amount, /*preview=*/true);
    }

    /** Real sale from player's hand. Amount<=0 sells entire stack in hand. */
    public static VendorSellResult sellFromHand(Player player, int amount) {
        // Checked here because the hand lookup below needs a player; previews reach doVendorSell
        // without this step and rely on its own check.
        if (player == null) return new VendorSellResult(false, false, "Player required", null, 0, 0, 0,0,0,null,null);
        ItemStack inHand = player.getInventory().getItem(EquipmentSlot.HAND);
        return doVendorSell(player, inHand, amount, /*preview=*/false);
    }

    private static VendorSellResult doVendorSell(Player player, ItemStack stack, int amount, boolean preview) {
        // The order of these checks decides which reason is reported: disabled first, then missing
        // player, then empty stack.
        if (!vendorEnabled()) {
            return new VendorSellResult(false, preview, "Vendor selling is disabled.", null, 0, 0, 0, 0, 0, null, null);
        }
        if (player == null) {
            return new VendorSellResult(false, preview, "Players only.", null, 0, 0, 0, 0, 0, null, null);
        }
        if (stack == null || stack.getType() == Material.AIR) {
            return new VendorSellResult(false, preview, "Nothing to sell.", null, 0, 0, 0, 0, 0, null, null);
        }

        ConfigurationSection root = vendorRoot();
        ConfigurationSection restrictions = root != null ? root.getConfigurationSection("restrictions") : null;

        int stackAmount = stack.getAmount();
        // An amount of zero or less means the whole stack; the second check only catches a stack
        // whose own amount is not positive.
        if (amount <= 0) amount = stackAmount;
        if (amount <= 0) return new VendorSellResult(false, preview, "Invalid amount.", getItemDisplay(stack), 0, 0,0,0,0,null,null);
        if (amount > stackAmount) return new VendorSellResult(false, preview, "Cannot sell more than you hold.", getItemDisplay(stack), stackAmount, 0,0,0,0,null,null);

        // Restrictions
        ItemMeta meta = stack.getItemMeta();
        // Each restriction passes only when its flag is true. With no restrictions section,
        // getBool returns false, so every restricted kind of item is refused.
        if (meta != null && meta.hasDisplayName() && !getBool(restrictions, "allow_named_items", false)) {
            return new VendorSellResult(false, preview, "Named items are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }
        if (meta != null && meta.hasEnchants() && !getBool(restrictions, "allow_enchanted_items", false)) {
            return new VendorSellResult(false, preview, "Enchanted items are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }
        // Requires hasDamage, so damageable items at full durability pass.
        if (meta instanceof Damageable d && d.hasDamage() && !getBool(restrictions, "allow_damaged_items", false)) {
            return new VendorSellResult(false, preview, "Damaged items are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }
        if (meta != null && meta.isUnbreakable() && !getBool(restrictions, "allow_unbreakable_items", false)) {
            return new VendorSellResult(false, preview, "Unbreakable items are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }
        if (meta instanceof BookMeta && !getBool(restrictions, "allow_written_books", false)) {
            return new VendorSellResult(false, preview, "Written books are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }
        // Of items carrying a block state, only shulker boxes are examined here.
        if (meta instanceof BlockStateMeta bsm) {
            BlockState st = bsm.getBlockState();
            if (st instanceof ShulkerBox sb) {
                if (!getBool(restrictions, "allow_shulker_boxes", false)) {
                    return new VendorSellResult(false, preview, "Shulker boxes are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                }
                // If not allowing filled containers, block when contains items
                boolean any = Arrays.stream(sb.getInventory().getStorageContents()).filter(Objects::nonNull)
                        .anyMatch(is -> is.getType() != Material.AIR);
                // allow_filled_containers is read only after allow_shulker_boxes passes, so a
                // filled box needs both flags.
                if (any && !getBool(restrictions, "allow_filled_containers", false)) {
                    return new VendorSellResult(false, preview, "Filled containers are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                }
            }
        }

        // Head/unit price resolution (pdc first, then config)
        Double unit = null;
        String reasonIfHeadRejected = null;

        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            String headKind = getPdcString(pdc, ItemPdcKeys.HEAD_KIND);
            String headEntity = getPdcString(pdc, ItemPdcKeys.HEAD_ENTITY);

            // Tag values match ignoring case. A head_kind other than player or mob leaves unit
            // null, and the item goes on to the later checks.
            if (headKind != null) {
                if ("player".equalsIgnoreCase(headKind)) {
                    if (!getBool(restrictions, "allow_player_heads", false)) {
                        return new VendorSellResult(false, preview, "Player heads are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                    }
                    // unit remains null → falls through to the later checks and pricing
                } else if ("mob".equalsIgnoreCase(headKind)) {
                    // The tag is upper-cased before lookup, so zombie maps to ZOMBIE; an unknown
                    // name gives null and the sale is refused.
                    EntityType type = parseEntityType(headEntity);
                    if (type == null) {
                        return new VendorSellResult(false, preview, "Invalid mob head tag.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                    }
                    // null here means no entry for this type under pricing.mob_heads.
                    Double p = priceFromMobHead(type);
                    if (p == null) {
                        return new VendorSellResult(false, preview, "This mob head is not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                    }
                    unit = p;
                }
            }
        }

        // Vanilla untagged heads ban
        if (unit == null && isVanillaHead(stack) && !getBool(restrictions, "allow_untagged_vanilla_heads", false)) {
            return new VendorSellResult(false, preview, "Vanilla heads are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }

        // Item ID pricing (optional)
        if (unit == null && meta != null) {
            String itemId = getPdcString(meta.getPersistentDataContainer(), ItemPdcKeys.ITEM_ID);
            // An item id with no configured price is refused unless allow_unsellable_custom_meta
            // is true; in that case the item falls through to material pricing.
            if (itemId != null && !itemId.isBlank()) {
                Double p = priceFromItemId(itemId);
                if (p != null) unit = p;
                else if (!getBool(restrictions, "allow_unsellable_custom_meta", false)) {
                    return new VendorSellResult(false, preview, "Custom items are not sellable.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
                }
            }
        }

        // Material pricing
        if (unit == null) {
            Double p = priceFromMaterial(stack.getType());
            if (p != null) unit = p;
        }

        // No price from any source, or a configured price of zero or below, both make the item
        // unsellable.
        if (unit == null || unit <= 0.0) {
            return new VendorSellResult(false, preview, "This item cannot be sold.", getItemDisplay(stack), amount, 0,0,0,0,null,null);
        }

        String currencyId = resolveVendorCurrencyId();
        // If the currency is not registered, the symbol is empty, but the id is still used for the
        // deposit.
        Currency currency = CurrencyRegistry.get(currencyId);
        String symbol = currency != null ? currency.getSymbol() : "";

        // Gross is rounded to cents before tax, e.g. unit 0.333 times 3 is about 0.999, which
        // rounds to 1.0.
        double gross = round2(unit * amount);
        double[] taxNet = computeTax(gross);
        double tax = taxNet[0];
        double net = taxNet[1];

        // Previews return before the hand is read, so they price whatever stack was passed in, not
        // only the one held.
        if (preview) {
            return new VendorSellResult(true, true, null, getItemDisplay(stack), amount, unit, gross, tax, net, currencyId, symbol);
        }

        // Perform removal from player's hand then deposit
        PlayerInventory inv = player.getInventory();
        // Re-validate current hand item matches (type+key meta) to prevent dupes
        ItemStack hand = inv.getItem(EquipmentSlot.HAND);
        if (hand == null || hand.getType() == Material.AIR) {
            return new VendorSellResult(false, false, "Nothing to sell.", null, 0, 0, 0, 0, 0, null, null);
        }
        // Compares type, plain display name and four persistent-data strings against the stack
        // that was priced; a different item in hand after pricing is refused.
        if (!isSameItemLike(hand, stack)) {
            return new VendorSellResult(false, false, "Item changed. Try again.", getItemDisplay(hand), 0, 0, 0, 0, 0, null, null);
        }
        if (hand.getAmount() < amount) {
            return new VendorSellResult(false, false, "Not enough items in hand.", getItemDisplay(hand), hand.getAmount(), 0,0,0,0,null,null);
        }

        // Items are taken before the deposit so that a failed deposit can be undone by giving them
        // back; e.g. holding 64 and selling 16 leaves 48.
        int remaining = hand.getAmount() - amount;
        if (remaining <= 0) {
            // Selling the whole held amount empties the hand slot.
            inv.setItem(EquipmentSlot.HAND, null);
        } else {
            hand.setAmount(remaining);
            inv.setItem(EquipmentSlot.HAND, hand);
        }

        EconomyProvider prov = getProvider();
        // The four-argument deposit carries currency and reason. Unless a provider overrides it,
        // the interface defaults pass the call down to deposit(playerId, amount), which takes no
        // currency.
        EconomyResponse resp = prov != null ? prov.deposit(player.getUniqueId(), currencyId, net, "vendor_sell_hand")
                : EconomyResponse.failure("Economy unavailable");

        if (resp == null || !resp.isSuccess()) {
            // Refund items on failure
            ItemStack cur = inv.getItem(EquipmentSlot.HAND);
            // If the hand is now empty, a copy of the priced stack with the sold amount goes
            // there; otherwise the sold amount is added to whatever is held now.
            if (cur == null || cur.getType() == Material.AIR) {
                ItemStack restore = stack.clone();
                restore.setAmount(amount);
                inv.setItem(EquipmentSlot.HAND, restore);
            } else {
                cur.setAmount(cur.getAmount() + amount);
                inv.setItem(EquipmentSlot.HAND, cur);
            }
            // Uses the provider's failure message when present; the result still carries the
            // computed prices.
            String msg = resp != null && resp.getMessage() != null ? resp.getMessage() : "Deposit failed";
            return new VendorSellResult(false, false, msg, getItemDisplay(stack), amount, unit, gross, tax, net, currencyId, symbol);
        }

        // Optional: send tax to treasury if configured
        if (tax > 0) {
            try {
                // Tax goes to the treasury unless route_to_treasury is explicitly false.
                ConfigurationSection taxSec = vendorRoot() != null ? vendorRoot().getConfigurationSection("tax") : null;
                boolean routeTreasury = taxSec != null && taxSec.getBoolean("route_to_treasury", true);
                if (routeTreasury) {
                    // The treasury account is the UUID Bukkit returns for the offline player named
                    // __treasury__. This deposit's response is not checked, and any throwable here
                    // is caught, so the finished sale still reports success.
                    prov.deposit(Bukkit.getOfflinePlayer("__treasury__").getUniqueId(), currencyId, tax, "vendor_sell_tax");
                }
            } catch (Throwable ignored) {}
        }

        return new VendorSellResult(true, false, null, getItemDisplay(stack), amount, unit, gross, tax, net, currencyId, symbol);
    }

    /* ===================== Helpers ===================== */

    private static boolean isVanillaHead(ItemStack stack) {
        // Covers both the floor and wall forms of each vanilla head and skull material.
        Material m = stack.getType();
        return m == Material.PLAYER_HEAD ||
                m == Material.SKELETON_SKULL ||
                m == Material.WITHER_SKELETON_SKULL ||
                m == Material.CREEPER_HEAD ||
                m == Material.ZOMBIE_HEAD ||
                m == Material.PIGLIN_HEAD ||
                m == Material.DRAGON_HEAD ||
                m == Material.PIGLIN_WALL_HEAD ||
                m == Material.CREEPER_WALL_HEAD ||
                m == Material.SKELETON_WALL_SKULL ||
                m == Material.WITHER_SKELETON_WALL_SKULL ||
                m == Material.ZOMBIE_WALL_HEAD ||
                m == Material.DRAGON_WALL_HEAD;
    }

    /**
     * Prefers the plain-text display name; otherwise uses the material name lower-cased with
     * underscores as spaces, e.g. DIAMOND_SWORD becomes diamond sword.
     */
    private static String getItemDisplay(ItemStack stack) {
        if (stack == null) return "(none)";
        ItemMeta meta = stack.getItemMeta();
        String dn = getMetaDisplayName(meta);
        if (dn != null && !dn.isBlank()) return dn;
        return stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String getMetaDisplayName(ItemMeta meta) {
        if (meta == null) return null;
        // Any throwable while reading or serializing the name is treated as no name.
        try {
            Component c = meta.displayName();
            if (c == null) return null;
            return PlainTextComponentSerializer.plainText().serialize(c);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String getPdcString(PersistentDataContainer pdc, NamespacedKey key) {
        if (pdc == null || key == null) return null;
        try {
            // Gives null when the key is absent, and also when any throwable occurs, such as a
            // value stored under a non-string type.
            return pdc.getOrDefault(key, PersistentDataType.STRING, null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static EntityType parseEntityType(String raw) {
        if (raw == null) return null;
        try { return EntityType.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return null; }
    }

    private static Double priceFromMobHead(EntityType type) {
        ConfigurationSection sec = ConfigManager.getSection("vendor_sell.pricing.mob_heads");
        if (sec == null) return null;
        String key = type.name();
        // contains is checked first, so an absent key yields null (no price) rather than the 0.0
        // default; a present but non-numeric value still yields 0.0, which doVendorSell refuses.
        if (!sec.contains(key)) return null;
        return sec.getDouble(key, 0.0);
    }

    private static Double priceFromItemId(String itemId) {
        ConfigurationSection sec = ConfigManager.getSection("vendor_sell.pricing.item_ids");
        if (sec == null) return null;
        // The item id is used directly as a config path, so an id containing the section path
        // separator is read as a nested key.
        if (!sec.contains(itemId)) return null;
        return sec.getDouble(itemId, 0.0);
    }

    private static Double priceFromMaterial(Material mat) {
        if (mat == null) return null;
        ConfigurationSection sec = ConfigManager.getSection("vendor_sell.pricing.materials");
        if (sec == null) return null;
        String key = mat.name();
        if (!sec.contains(key)) return null;
        return sec.getDouble(key, 0.0);
    }

    /**
     * Stacks match when their types are equal and, if both have meta, their plain display names
     * and the rv-namespaced item_id, head_kind, head_entity and head_owner strings are equal;
     * amounts, enchantments and other meta are not compared.
     */
    private static boolean isSameItemLike(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.getType() != b.getType()) return false;
        ItemMeta ma = a.getItemMeta();
        ItemMeta mb = b.getItemMeta();
        if (ma == null && mb == null) return true;
        if (ma == null || mb == null) return false;
        // compare plain display name and a few relevant keys
        String dna = getMetaDisplayName(ma);
        String dnb = getMetaDisplayName(mb);
        if (!Objects.equals(dna, dnb)) return false;
        // keys (item id, head tag / others)
        String[] keys = new String[]{"item_id","head_kind","head_entity","head_owner"};
        PersistentDataContainer pa = ma.getPersistentDataContainer();
        PersistentDataContainer pb = mb.getPersistentDataContainer();
        for (String k : keys) {
            String va = getPdcString(pa, new NamespacedKey("rv", k));
            String vb = getPdcString(pb, new NamespacedKey("rv", k));
            if (!Objects.equals(va, vb)) return false;
        }
        return true;
    }

    private static boolean getBool(ConfigurationSection sec, String key, boolean def) {
        // A missing section gives false whatever def is.
        return sec != null && sec.getBoolean(key, def);
    }
}
