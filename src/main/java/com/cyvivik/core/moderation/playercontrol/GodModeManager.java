package com.cyvivik.core.moderation.playercontrol;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles god mode (invincibility) functionality.
 */
public class GodModeManager implements Listener {

    /**
     * Set by the constructor itself, so it is already non-null while the constructor runs, before
     * init() assigns the same object.
     */
    private static GodModeManager instance;

    private RunestoneCore plugin;

    private final Map<UUID, GodModeState> godModePlayers;

    private YamlFile moderationFile;

    private boolean cancelCombat = true;

    /**
     * Gets the singleton instance.
     * 
     * @return The god mode manager instance
     */
    public static GodModeManager getInstance() {
        return instance;
    }

    /**
     * Internal constructor.
     * 
     * @param plugin The plugin instance
     */
    private GodModeManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // Assigned here rather than only in init() so getInstance() returns this object even
        // during loadConfig() and the log calls below.
        instance = this;

        // Initialize data structures
        this.godModePlayers = new ConcurrentHashMap<>();

        // Must run after plugin is stored, because YamlFile is built from plugin; cancelCombat
        // holds its default true until this completes.
        loadConfig();
        LogUtil.info("GodModeManager config - cancel-combat="+cancelCombat);

        LogUtil.info("GodModeManager initialized");
    }

    /**
     * Initializes the service.
     * 
     * @param plugin The plugin instance
     * @return The god mode manager instance
     */
    public static GodModeManager init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new GodModeManager(plugin);
        }
        return instance;
    }

    /**
     * Enables god mode for a player.
     * 
     * @param player The player
     * @param creativeFlight Whether to enable creative flight
     * @return True if god mode was enabled
     */
    public boolean enableGodMode(Player player, boolean creativeFlight) {
        // Only enabling is gated by the config switch; disabling always works, so players can
        // still leave god mode when the feature is turned off.
        if (!CoreConfig.getBoolean("moderation.player_control.enabled", true)) {
            return false;
        }

        UUID playerId = player.getUniqueId();

        // Check if already in god mode
        GodModeState existingState = godModePlayers.get(playerId);
        // A state that was disabled but not yet removed by the delayed task counts as absent, so
        // enabling replaces it with a fresh state.
        if (existingState != null && existingState.isActive()) {
            return false;
        }

        // Create new god mode state
        GodModeState state = new GodModeState(playerId, true, creativeFlight);
        // The state is stored before effects are applied, so damage events fired during
        // applyGodModeEffects already see the player as protected.
        godModePlayers.put(playerId, state);

        // Apply god mode effects
        applyGodModeEffects(player, true, creativeFlight);

        // Send message
        player.sendMessage("§6God mode enabled" + (creativeFlight ? " (creative flight)" : ""));

        // The delay is 5 ticks, which is 0.25 seconds at the standard 20 ticks per second.
        LogUtil.info("Enabled god mode for " + player.getName() + 
                    (creativeFlight ? " with creative flight" : ""));
        return true;
    }

    /**
     * Disables god mode for a player.
     * 
     * @param player The player
     * @return True if god mode was disabled
     */
    public boolean disableGodMode(Player player) {
        UUID playerId = player.getUniqueId();

        // Check if in god mode
        GodModeState state = godModePlayers.get(playerId);
        // Returns false with no side effects when there is no state or it is already inactive,
        // which lets toggleGodMode report failure.
        if (state == null || !state.isActive()) {
            return false;
        }

        // Deactivate the state
        state.setActive(false);

        // Remove god mode effects
        applyGodModeEffects(player, false, state.hasCreativeFlight());

        // Send message
        player.sendMessage("§cGod mode disabled");

        // Schedule removal of the state after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Re-checks the captured state object, so the entry is left in place if that same
            // object was set active again within the delay.
            if (!state.isActive()) {
                godModePlayers.remove(playerId, state);
            }
        }, 5L); // 0.25 seconds

        LogUtil.info("Disabled god mode for " + player.getName());
        return true;
    }

    /**
     * Toggles god mode for a player.
     * 
     * @param player The player
     * @param creativeFlight Whether to enable creative flight
     * @return True if the operation was successful
     */
    public boolean toggleGodMode(Player player, boolean creativeFlight) {
        UUID playerId = player.getUniqueId();

        // Only an active state counts, so an entry waiting for delayed removal leads to enabling
        // rather than disabling.
        if (isGodMode(playerId)) {
            return disableGodMode(player);
        } else {
            return enableGodMode(player, creativeFlight);
        }
    }

    /**
     * Checks if a player is in god mode.
     * 
     * @param playerId The player's UUID
     * @return True if the player is in god mode
     */
    public boolean isGodMode(UUID playerId) {
        GodModeState state = godModePlayers.get(playerId);
        return state != null && state.isActive();
    }

    /**
     * Gets the god mode state for a player.
     * 
     * @param playerId The player's UUID
     * @return The god mode state or null if none is stored
     */
    public GodModeState getGodModeState(UUID playerId) {
        return godModePlayers.get(playerId);
    }

    /**
     * Gets all players in god mode.
     * 
     * @return Set of player UUIDs
     */
    public Set<UUID> getGodModePlayers() {
        // Builds a new set, so callers can change it without affecting the map; inactive entries
        // pending removal are left out.
        Set<UUID> godMode = new HashSet<>();

        for (GodModeState state : godModePlayers.values()) {
            if (state.isActive()) {
                godMode.add(state.getPlayerId());
            }
        }

        return godMode;
    }

    /**
     * Applies god mode effects to a player.
     * 
     * @param player The player
     * @param godMode Whether god mode is active
     * @param creativeFlight Whether creative flight is enabled
     */
    private void applyGodModeEffects(Player player, boolean godMode, boolean creativeFlight) {
        if (godMode) {
            // Prevent damage
            player.setInvulnerable(true);

            // Extinguish fire
            player.setFireTicks(0);

            // Enable creative flight if requested
            if (creativeFlight) {
                player.setAllowFlight(true);
                player.setFlying(true);
            }

            // Update visual appearance
            player.setGlowing(true);
        } else {
            // Remove god mode effects
            player.setInvulnerable(false);

            // Disable flight (unless it's actual flight)
            if (creativeFlight && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
                player.setAllowFlight(false);
                player.setFlying(false);
            }

            // Update visual appearance
            player.setGlowing(false);
        }
    }

    /**
     * God mode statistics.
     */
    public static class GodModeStatistics {
        private final int totalGodMode;
        private final int creativeFlight;

        public GodModeStatistics(int totalGodMode, int creativeFlight) {
            this.totalGodMode = totalGodMode;
            this.creativeFlight = creativeFlight;
        }

        public int getTotalGodMode() { return totalGodMode; }
        public int getCreativeFlight() { return creativeFlight; }
    }

    /**
     * Gets god mode statistics.
     * 
     * @return God mode statistics object
     */
    public GodModeStatistics getStatistics() {
        // Counts every stored entry, including disabled ones not yet removed, while
        // getGodModePlayers() counts only active ones.
        int totalGodMode = godModePlayers.size();
        // Filters on the flight flag alone and does not check isActive().
        int creativeFlight = (int) godModePlayers.values().stream()
            .filter(GodModeState::hasCreativeFlight)
            .count();

        return new GodModeStatistics(totalGodMode, creativeFlight);
    }

    /**
     * God mode state data class.
     */
    public static class GodModeState {
        private final UUID playerId;
        private boolean active;
        private final boolean creativeFlight;
        private final long startTime;

        public GodModeState(UUID playerId, boolean active, boolean creativeFlight) {
            this.playerId = playerId;
            this.active = active;
            this.creativeFlight = creativeFlight;
            this.startTime = System.currentTimeMillis();
        }

        public UUID getPlayerId() { return playerId; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public boolean hasCreativeFlight() { return creativeFlight; }
        public long getStartTime() { return startTime; }

        public String getDurationString() {
            long diff = System.currentTimeMillis() - startTime;
            // Truncates toward zero, for example 7,500,000 ms gives 125 minutes, then 2 hours,
            // shown as "2 hours"; under one minute gives "0 minutes".
            long minutes = diff / 60000;
            long hours = minutes / 60;

            // Once a full hour has passed only hours are shown, so 119 minutes reads "1 hour".
            if (hours > 0) {
                return hours + " hour" + (hours != 1 ? "s" : "");
            } else {
                return minutes + " minute" + (minutes != 1 ? "s" : "");
            }
        }
    }

    // Event handlers for god mode

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if player should be in god mode
        GodModeState state = godModePlayers.get(playerId);
        // Quitting removes the entry, so a state is found here only if it was created after the
        // quit, for example by another plugin calling enableGodMode before the join fires.
        if (state != null && state.isActive()) {
            // Apply god mode effects
            applyGodModeEffects(player, true, state.hasCreativeFlight());
            player.sendMessage("§6God mode is still active" + 
                              (state.hasCreativeFlight() ? " (creative flight)" : ""));
        }
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();

        // Remove from specific collections
        godModePlayers.remove(playerId);
    }

    /**
     * With ignoreCancelled, damage another plugin has already cancelled is skipped, and HIGHEST
     * lets this handler decide after most others.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Handle god mode damage prevention
        if (event.getEntity() instanceof Player player) {
            // Starvation damage is allowed through even in god mode, while all other causes are
            // cancelled.
            if (isGodMode(player.getUniqueId()) && event.getCause() != EntityDamageEvent.DamageCause.STARVATION) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Prevent god mode players from damaging other players
        if (event.getDamager() instanceof Player damager) {
            // cancelCombat comes from moderation.yml and defaults to true; only hits from a god
            // mode player on another player are blocked, and attacks on mobs still go through.
            if (cancelCombat && isGodMode(damager.getUniqueId())) {
                // Check if the entity being damaged is a player
                if (event.getEntity() instanceof Player) {
                    event.setCancelled(true);
                    damager.sendMessage("§cYou cannot damage other players while in god mode!");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerItemConsume(org.bukkit.event.player.PlayerItemConsumeEvent event) {
        // Prevent consuming potions that have negative effects

        Player player = event.getPlayer();

        if (isGodMode(player.getUniqueId())) {
            // Matches on the material name, so any material whose name contains "POTION" is
            // checked.
            if (event.getItem().getType().toString().contains("POTION")) {
                // Check for negative effects
                org.bukkit.inventory.ItemStack item = event.getItem();
                PotionEffectType[] badEffects = {
                    PotionEffectType.POISON,
                    PotionEffectType.WITHER,
                    PotionEffectType.MINING_FATIGUE,
                    PotionEffectType.SLOWNESS,
                    PotionEffectType.BLINDNESS,
                    PotionEffectType.NAUSEA
                };

                if (item.hasItemMeta()) {
                    org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();

                    if (meta instanceof org.bukkit.inventory.meta.PotionMeta potionMeta) {
                        // Only custom effects on the PotionMeta are inspected; effects that come
                        // from the potion's base type are not part of this loop.
                        for (org.bukkit.potion.PotionEffect effect : potionMeta.getCustomEffects()) {
                            for (PotionEffectType badType : badEffects) {
                                if (effect.getType() == badType) {
                                    event.setCancelled(true);
                                    player.sendMessage("§cNegative potion effects blocked while in god mode!");
                                    // Returns on the first matching bad effect, so the message is
                                    // sent at most once per consume.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerDropItem(org.bukkit.event.player.PlayerDropItemEvent event) {
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerExplosionPrime(org.bukkit.event.entity.ExplosionPrimeEvent event) {
        // Prevent god mode players from causing explosions
        if (event.getEntity() instanceof org.bukkit.entity.TNTPrimed tnt && tnt.getSource() instanceof Player player) {
            // Only fires when the primed TNT was ignited by a Player.
            if (isGodMode(player.getUniqueId())) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot prime explosives while in god mode!");
            }
        }
    }

    private void loadConfig() {
        try {
            if (moderationFile == null) {
                moderationFile = new YamlFile(plugin, "moderation.yml");
                moderationFile.load();
            } else {
                moderationFile.reload();
            }
            // A missing key keeps the default of true.
            cancelCombat = moderationFile.getConfig().getBoolean("moderation.godmode.cancel-combat", true);
        } catch (Exception ex) {
            LogUtil.warn("Failed to load moderation.yml for GodModeManager: " + ex.getMessage());
            // Any load failure falls back to true, so player-versus-player hits stay blocked when
            // the file cannot be read.
            cancelCombat = true;
        }
    }
}
