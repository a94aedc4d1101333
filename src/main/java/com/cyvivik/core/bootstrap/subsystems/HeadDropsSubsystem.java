/*
 * Drops player and mob heads on entity death with configurable chances. init reads the head_drops
 * section into fields (global flags, a player rule, per-mob rules and optional skin URLs), and
 * only then registers a MONITOR-priority death listener, so the handler never runs with unset
 * rules. handleDeath chooses the player or mob path, scales the base chance by the killer's
 * Looting level, rolls it, builds the head and drops it at the victim's location. Mob heads come
 * from a registered custom provider when one exists, else from a configured skin or a vanilla head
 * material, and each dropped head is tagged in its persistent data.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.items.ItemPdcKeys;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Player and mob head drops as a first-class subsystem.
 */
public final class HeadDropsSubsystem implements CoreSubsystem {
    private static final Random RNG = new Random();
    // Optional custom providers for mobs: if present, use this instead of default mapping
    private static final Map<org.bukkit.entity.EntityType, BiFunction<LivingEntity, Player, ItemStack>> CUSTOM_PROVIDERS = new ConcurrentHashMap<>();

    private final BootstrapContext ctx;

    // Config-derived fields
    private boolean enabled;
    private boolean debug;
    private boolean requirePlayerKill;
    /**
     * Fraction added per Looting level; clamped at 0 in init, so a negative config value turns
     * scaling off rather than lowering chances.
     */
    private double lootingScalePerLevel;

    private boolean playerEnabled;
    private double playerRate; // 0..1
    private boolean playerLootingScale;

    /**
     * Rebuilt on each init; types absent from the map never drop heads.
     */
    private Map<EntityType, MobRule> mobRules;
    private Map<EntityType, String> mobSkinUrls;

    private Listener listener;

    public HeadDropsSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Per-mob settings from head_drops.mobs.<type>; rate is stored as a fraction, so rate_percent
     * 2.5 becomes 0.025.
     */
    private static class MobRule {
        boolean enabled;
        double rate; // 0..1
        boolean lootingScale;
    }

    @Override
    public void init() {
        try {
            ConfigurationSection sec = com.cyvivik.core.config.CoreConfig.getSection("head_drops");
            // A missing section or enabled=false returns before the listener is registered, which
            // leaves the subsystem inert.
            if (sec == null) {
                LogUtil.info("[Heads] No head_drops section found in config.yml; subsystem disabled");
                return;
            }
            enabled = sec.getBoolean("enabled", true);
            if (!enabled) {
                LogUtil.info("[Heads] Disabled in config (head_drops.enabled=false)");
                return;
            }
            debug = sec.getBoolean("debug", false);
            requirePlayerKill = sec.getBoolean("require_player_kill", true);
            lootingScalePerLevel = Math.max(0.0, sec.getDouble("looting_scale_per_level", 0.10));

            ConfigurationSection psec = sec.getConfigurationSection("player");
            // With no player subsection, player heads are off, though playerRate still gets the 1%
            // default.
            playerEnabled = psec != null && psec.getBoolean("enabled", true);
            playerRate = (psec != null ? psec.getDouble("rate_percent", 1.0) : 1.0) / 100.0;
            playerLootingScale = psec != null && psec.getBoolean("looting_scale", false);

            mobRules = new EnumMap<>(EntityType.class);
            ConfigurationSection msec = sec.getConfigurationSection("mobs");
            if (msec != null) {
                for (String key : msec.getKeys(false)) {
                    try {
                        // Keys match EntityType names case-insensitively; valueOf throws
                        // IllegalArgumentException for unknown names, caught below so a bad key
                        // skips only itself.
                        EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                        ConfigurationSection e = msec.getConfigurationSection(key);
                        // A key whose value is not a section is skipped.
                        if (e == null) continue;
                    MobRule r = new MobRule();
                    // Rules default to disabled with a 0% chance, so listing a mob without
                    // settings drops nothing.
                    r.enabled = e.getBoolean("enabled", false);
                    r.rate = e.getDouble("rate_percent", 0.0) / 100.0;
                    r.lootingScale = e.getBoolean("looting_scale", false);
                    mobRules.put(type, r);
                } catch (IllegalArgumentException ignored) {
                        // Unknown key; skip
                }
            }
            }

            // Optional custom textures mapping for default heads: head_drops.textures.{mob}.skin_url
            mobSkinUrls = new EnumMap<>(EntityType.class);
            ConfigurationSection tex = sec.getConfigurationSection("textures");
            if (tex != null) {
                for (String key : tex.getKeys(false)) {
                    try {
                        EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                        // Read as textures.<key>.skin_url; blank or missing URLs are left out, so
                        // that mob falls back to its vanilla head.
                        String url = tex.getString(key + ".skin_url", null);
                        if (url != null && !url.isBlank()) mobSkinUrls.put(type, url.trim());
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            listener = new Listener() {
                // MONITOR with ignoreCancelled runs after other listeners and skips cancelled
                // deaths; the head is dropped into the world directly rather than added to the
                // event's drop list.
                @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
                public void onDeath(EntityDeathEvent event) {
                    handleDeath(event);
                }
            };
            ctx.getListenerRegistry().register(listener);
            LogUtil.info("Initialized Head Drops subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Heads] Failed to initialize: " + t.getMessage());
        }
    }

    private void handleDeath(EntityDeathEvent event) {
        if (event == null) return;
        LivingEntity victim = event.getEntity();
        if (victim == null) return;
        Player killer = victim.getKiller();

        // Player PvP -> drop victim's head at the configured player chance
        if (victim instanceof Player) {
            if (!playerEnabled) return;
            // Deaths with no killer or self-kills drop nothing; require_player_kill applies only
            // to the mob path below.
            if (killer == null || killer.getUniqueId().equals(((Player) victim).getUniqueId())) return; // ignore suicide / no killer

            double chance = scaledChance(playerRate, playerLootingScale, killer);
            if (roll(chance)) {
                ItemStack head = createPlayerHead((Player) victim);
                if (head != null) {
                    victim.getWorld().dropItemNaturally(victim.getLocation(), head);
                }
                if (debug) LogUtil.info(String.format(Locale.ROOT, "[Heads] PvP head dropped (chance=%.5f%%)", chance * 100.0));
            } else {
                if (debug) LogUtil.debug("[Heads] PvP head not dropped");
            }
            return;
        }

        // With require_player_kill false, deaths with no killer still roll; killer is then null,
        // so scaledChance uses the unscaled base rate.
        if (requirePlayerKill && killer == null) return;

        MobRule rule = mobRules.get(victim.getType());
        if (rule == null || !rule.enabled) return;

        double chance = scaledChance(rule.rate, rule.lootingScale, killer);
        if (!roll(chance)) {
            if (debug) LogUtil.debug("[Heads] Mob head not dropped for " + victim.getType());
            return;
        }

        // A provider that throws or returns null falls back to the default head.
        BiFunction<LivingEntity, Player, ItemStack> custom = CUSTOM_PROVIDERS.get(victim.getType());
        ItemStack head = null;
        if (custom != null) {
            try { head = custom.apply(victim, killer); } catch (Throwable ignored) {}
        }
        if (head == null) {
            head = createDefaultMobHead(victim.getType());
        }
        if (head != null) {
            // Tag mob heads so they can be identified later
            tagMobHead(head, victim.getType());
            victim.getWorld().dropItemNaturally(victim.getLocation(), head);
            if (debug) LogUtil.info(String.format(Locale.ROOT, "[Heads] Mob head dropped for %s (chance=%.5f%%)", victim.getType(), chance * 100.0));
        }
    }

    /**
     * Returns the base clamped at 0 when scaling is off or there is no killer. Otherwise it
     * multiplies by 1 + level × lootingScalePerLevel and caps at 1; for example, base 0.02 with
     * Looting III at 0.10 per level gives 0.02 × 1.3 = 0.026. Looting is looked up in the Paper
     * enchantment registry by its minecraft key, and any error there leaves the level at 0.
     */
    private double scaledChance(double base, boolean lootingScale, Player killer) {
        if (!lootingScale || killer == null) return Math.max(0.0, base);
        int lvl = 0;
        try {
            ItemStack hand = killer.getInventory().getItemInMainHand();
            if (hand != null) {
                Registry<org.bukkit.enchantments.Enchantment> enchRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT);
                org.bukkit.enchantments.Enchantment looting = null;
                if (enchRegistry != null) {
                    looting = enchRegistry.get(NamespacedKey.minecraft("looting"));
                }
                if (looting != null) lvl = Math.max(lvl, hand.getEnchantmentLevel(looting));
            }
        } catch (Throwable ignored) {}
        double chance = base * (1.0 + Math.max(0, lvl) * lootingScalePerLevel);
        return Math.min(chance, 1.0);
    }

    /**
     * The endpoints are decided without drawing: 0 or less never drops and 1 or more always drops.
     * Otherwise nextDouble in [0,1) must fall below the chance, so 0.026 succeeds about 2.6% of
     * the time.
     */
    private boolean roll(double chance) {
        if (chance <= 0.0) return false;
        if (chance >= 1.0) return true;
        return RNG.nextDouble() < chance;
    }

    /**
     * With a configured skin URL, builds a player head whose profile is named after the lowercased
     * type and carries the skin, set through reflection. Otherwise it maps the few mobs that have
     * vanilla heads and gives every other type a plain player head. An error before the textured
     * skull is returned falls through to the material mapping.
     */
    private ItemStack createDefaultMobHead(EntityType type) {
        try {
            // If a custom skin URL is configured for this mob, build a player head with that texture
            String url = (mobSkinUrls != null) ? mobSkinUrls.get(type) : null;
            if (url != null && !url.isBlank()) {
                ItemStack skull = new ItemStack(Material.PLAYER_HEAD, 1);
                SkullMeta meta = (SkullMeta) skull.getItemMeta();
                if (meta != null) {
                    org.bukkit.Server server = Bukkit.getServer();
                    Object profile = server.createProfile(UUID.randomUUID(), type.name().toLowerCase(Locale.ROOT));
                    try {
                        // Minecraft profile properties (Paper): profile.getTextures().setSkin(URL)
                        try {
                            java.lang.reflect.Method getTextures = profile.getClass().getMethod("getTextures");
                            Object textures = getTextures.invoke(profile);
                            if (textures != null) {
                                // URI.create and toURL throw on a malformed URL; the catch leaves
                                // the profile without a skin, but the head is still returned.
                                java.net.URL skinUrl = java.net.URI.create(url).toURL();
                                java.lang.reflect.Method setSkin = textures.getClass().getMethod("setSkin", java.net.URL.class);
                                setSkin.invoke(textures, skinUrl);
                            }
                        } catch (Throwable ignored) {}
                        // Prefer Paper special profile first
                        try {
                            // The Paper profile type is tried first and the Bukkit one second; if
                            // both setters fail, the meta is still saved without a profile.
                            java.lang.reflect.Method setPaper = meta.getClass().getMethod("setPlayerProfile", Class.forName("com.destroystokyo.paper.profile.PlayerProfile"));
                            setPaper.invoke(meta, profile);
                        } catch (Throwable t1) {
                            // Then Bukkit standard profile type
                            try {
                                java.lang.reflect.Method setBukkit = meta.getClass().getMethod("setPlayerProfile", Class.forName("org.bukkit.profile.PlayerProfile"));
                                setBukkit.invoke(meta, profile);
                            } catch (Throwable ignored2) {}
                        }
                    } catch (Throwable ignored) {}
                    skull.setItemMeta(meta);
                }
                return skull;
            }
        } catch (Throwable ignored) {}

        Material mat = switch (type) {
            case ZOMBIE -> Material.ZOMBIE_HEAD;
            case SKELETON -> Material.SKELETON_SKULL;
            case CREEPER -> Material.CREEPER_HEAD;
            case WITHER_SKELETON -> Material.WITHER_SKELETON_SKULL;
            case ENDER_DRAGON -> Material.DRAGON_HEAD;
            case PIGLIN -> Material.PIGLIN_HEAD;
            default -> Material.PLAYER_HEAD; // generic for any mob without custom skin
        };
        return new ItemStack(mat, 1);
    }

    /**
     * Sets the skull owner to the victim and tags the stack with kind "player" and the owner's
     * UUID string; a failing owner setter is ignored so the tags are still written.
     */
    private ItemStack createPlayerHead(Player owner) {
        if (owner == null) return null;
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD, 1);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            try { meta.setOwningPlayer(owner); } catch (Throwable ignored) {}
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(ItemPdcKeys.HEAD_KIND, PersistentDataType.STRING, "player");
            pdc.set(ItemPdcKeys.HEAD_OWNER, PersistentDataType.STRING, owner.getUniqueId().toString());
            skull.setItemMeta(meta);
        }
        return skull;
    }

    /**
     * Applies to custom and default mob heads alike, writing kind "mob" and the entity type name,
     * for example "ZOMBIE"; the meta is written back with setItemMeta so the tags stick to the
     * stack.
     */
    private void tagMobHead(ItemStack stack, EntityType type) {
        if (stack == null) return;
        try {
            org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
            if (meta == null) return;
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(ItemPdcKeys.HEAD_KIND, PersistentDataType.STRING, "mob");
            pdc.set(ItemPdcKeys.HEAD_ENTITY, PersistentDataType.STRING, type.name());
            stack.setItemMeta(meta);
        } catch (Throwable ignored) {}
    }

    @Override
    public void shutdown() {
        // Only a registered listener is unregistered; the null check covers init runs that
        // returned early or failed.
        try { if (listener != null) ctx.getListenerRegistry().unregister(listener); } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Head Drops subsystem");
    }

    @Override
    public String getName() { return "HeadDrops"; }

    /** Register a custom head provider for a mob type. Call before entities die. */
    public static boolean registerProvider(EntityType type, BiFunction<LivingEntity, Player, ItemStack> provider) {
        if (type == null || provider == null) return false;
        CUSTOM_PROVIDERS.put(type, provider);
        return true;
    }
}
