package com.cyvivik.core.moderation.playercontrol;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.entity.Leashable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Handles vanish functionality for moderators.
 */
public class VanishManager implements Listener {

    /**
     * Set by the constructor itself, so it is non-null as soon as construction starts.
     */
    private static VanishManager instance;

    private RunestoneCore plugin;

    private final Map<UUID, VanishState> vanishedPlayers;
    /**
     * Tracks tab hiding separately from vanishedPlayers; an entry is added only when
     * moderation.vanish.hide_in_tab is enabled.
     */
    private final Set<UUID> hiddenInTab;

    /**
     * Gets the singleton instance.
     * 
     * @return The vanish manager instance
     */
    public static VanishManager getInstance() {
        return instance;
    }

    /**
     * Internal constructor.
     * 
     * @param plugin The plugin instance
     */
    private VanishManager(RunestoneCore plugin) {
        this.plugin = plugin;
        instance = this;

        // Initialize data structures
        this.vanishedPlayers = new ConcurrentHashMap<>();
        // A concurrent key set, matching the concurrent map, so statistics can read it while event
        // handlers change it.
        this.hiddenInTab = ConcurrentHashMap.newKeySet();

        LogUtil.info("VanishManager initialized");
    }

    /**
     * Initializes the service.
     * 
     * @param plugin The plugin instance
     * @return The vanish manager instance
     */
    public static VanishManager init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new VanishManager(plugin);
        }
        return instance;
    }

    /**
     * Vanishes a player.
     * 
     * @param player The player
     * @param type The type of vanish
     * @return True if the player was vanished
     */
    public boolean vanishPlayer(Player player, VanishType type) {
        // Only vanishing is gated by the config switch; unvanishing always works.
        if (!CoreConfig.getBoolean("moderation.player_control.enabled", true)) {
            return false;
        }

        UUID playerId = player.getUniqueId();

        // Check if already vanished
        VanishState existingState = vanishedPlayers.get(playerId);
        // A state that was deactivated but not yet removed is treated as absent and replaced.
        if (existingState != null && existingState.isActive()) {
            return false;
        }

        // Create new vanish state
        VanishState state = new VanishState(playerId, type, true);
        // Stored before the effects are applied, so event handlers already treat the player as
        // vanished.
        vanishedPlayers.put(playerId, state);

        // Apply vanish effects
        applyVanishEffects(player, type, true);

        // Hide in tab list if configured
        if (CoreConfig.getBoolean("moderation.vanish.hide_in_tab", true)) {
            hiddenInTab.add(playerId);
            // Loops over all online players, calls updateInventory on each and applies tab hiding.
            updatePlayerList();
        }

        // Send message
        player.sendMessage("§aYou have vanished (" + type.getDisplayName() + ")");

        LogUtil.info("Vanished player " + player.getName() + " with type: " + type);
        return true;
    }

    /**
     * Unvanishes a player.
     * 
     * @param player The player
     * @return True if the player was unvanished
     */
    public boolean unvanishPlayer(Player player) {
        UUID playerId = player.getUniqueId();

        // Check if vanished
        VanishState state = vanishedPlayers.get(playerId);
        if (state == null || !state.isActive()) {
            return false;
        }

        // Get the type before deactivating
        VanishType type = state.getType();

        // Deactivate the state
        state.setActive(false);

        // Remove vanish effects
        applyVanishEffects(player, type, false);

        // Remove from tab hiding
        hiddenInTab.remove(playerId);
        // Runs even when the player was never added to hiddenInTab, because removing a missing
        // UUID has no effect.
        updatePlayerList();

        // Send message
        player.sendMessage("§aYou are no longer vanished");

        // Schedule removal of the state after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Re-checks the captured state, so the entry survives if that same object was
            // reactivated within the 5 ticks, which is 0.25 seconds at 20 ticks per second.
            if (!state.isActive()) {
                vanishedPlayers.remove(playerId, state);
            }
        }, 5L); // 0.25 seconds

        LogUtil.info("Unvanished player " + player.getName());
        return true;
    }

    /**
     * Checks if a player is vanished.
     * 
     * @param playerId The player's UUID
     * @return True if the player is vanished
     */
    public boolean isVanished(UUID playerId) {
        VanishState state = vanishedPlayers.get(playerId);
        return state != null && state.isActive();
    }

    /**
     * Gets the vanish state for a player.
     * 
     * @param playerId The player's UUID
     * @return The vanish state or null if none is stored
     */
    public VanishState getVanishState(UUID playerId) {
        return vanishedPlayers.get(playerId);
    }

    /**
     * Gets the vanish type for a player.
     * 
     * @param playerId The player's UUID
     * @return The vanish type or null if none is stored
     */
    public VanishType getVanishType(UUID playerId) {
        VanishState state = vanishedPlayers.get(playerId);
        return state != null ? state.getType() : null;
    }

    /**
     * Gets all vanished players.
     * 
     * @return Set of player UUIDs
     */
    public Set<UUID> getVanishedPlayers() {
        // Returns a new set that holds active states only; entries pending delayed removal are
        // left out.
        Set<UUID> vanished = new HashSet<>();

        for (VanishState state : vanishedPlayers.values()) {
            if (state.isActive()) {
                vanished.add(state.getPlayerId());
            }
        }

        return vanished;
    }

    /**
     * Gets players vanished with a specific type.
     * 
     * @param type The vanish type
     * @return Set of player UUIDs
     */
    public Set<UUID> getVanishedPlayers(VanishType type) {
        Set<UUID> vanished = new HashSet<>();

        for (VanishState state : vanishedPlayers.values()) {
            if (state.isActive() && state.getType() == type) {
                vanished.add(state.getPlayerId());
            }
        }

        return vanished;
    }

    /**
     * Applies vanish effects to a player.
     * 
     * @param player The player
     * @param type The vanish type
     * @param vanish Whether to vanish or unvanish
     */
    private void applyVanishEffects(Player player, VanishType type, boolean vanish) {
        // NO_PICKUP only toggles invisibility here, and its pickup block is done in
        // onEntityPickupItem. NO_INTERACT also turns off item pickup through setCanPickupItems.
        switch (type) {
            case FULL -> {
                player.setInvisible(vanish);
                // FULL and SEMI apply the same effects; they differ only in how onEntityTarget
                // treats staff.
                if (vanish) {
                    player.setSilent(true);
                } else {
                    player.setSilent(false);
                }
            }
            case SEMI -> {
                player.setInvisible(vanish);
                if (vanish) {
                    player.setSilent(true);
                } else {
                    player.setSilent(false);
                }
            }
            case NO_PICKUP -> player.setInvisible(vanish);
            case NO_INTERACT -> {
                player.setInvisible(vanish);
                if (vanish) {
                    player.setCanPickupItems(false);
                } else {
                    player.setCanPickupItems(true);
                }
            }
        }
    }

    /**
     * Updates the player list visibility.
     */
    private void updatePlayerList() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.updateInventory(); // Force update
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other == player) continue;
                if (hiddenInTab.contains(other.getUniqueId())) {
                    player.hidePlayer(plugin, other);
                } else {
                    player.showPlayer(plugin, other);
                }
            }
        }
    }

    /**
     * Vanish statistics.
     */
    public static class VanishStatistics {
        private final int totalVanished;
        private final int fullyVanished;
        private final int semiVanished;
        private final int hiddenInTab;

        public VanishStatistics(int totalVanished, int fullyVanished, int semiVanished, int hiddenInTab) {
            this.totalVanished = totalVanished;
            this.fullyVanished = fullyVanished;
            this.semiVanished = semiVanished;
            this.hiddenInTab = hiddenInTab;
        }

        public int getTotalVanished() { return totalVanished; }
        public int getFullyVanished() { return fullyVanished; }
        public int getSemiVanished() { return semiVanished; }
        public int getHiddenInTab() { return hiddenInTab; }
    }

    /**
     * Gets vanish statistics.
     * 
     * @return Vanish statistics object
     */
    public VanishStatistics getStatistics() {
        // Counts every stored entry, including deactivated ones awaiting removal, so this total
        // can exceed the sum of the per-type counts.
        int totalVanished = vanishedPlayers.size();
        int fullyVanished = getVanishedPlayers(VanishType.FULL).size();
        int semiVanished = getVanishedPlayers(VanishType.SEMI).size();
        // Counts tab-hidden players separately; a player vanished while hide_in_tab was off is not
        // included.
        int hiddenInTabCount = hiddenInTab.size();

        return new VanishStatistics(totalVanished, fullyVanished, semiVanished, hiddenInTabCount);
    }

    /**
     * Types of vanish available.
     */
    public enum VanishType {
        FULL("Full Vanish", "Complete invisibility to all players"),
        SEMI("Semi Vanish", "Invisible to non-staff players"),
        NO_PICKUP("No Pickup", "Invisible but cannot pick up items"),
        NO_INTERACT("No Interact", "Invisible but cannot interact");

        private final String displayName;
        private final String description;

        VanishType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }

    /**
     * Vanish state data class.
     */
    public static class VanishState {
        private final UUID playerId;
        private final VanishType type;
        private boolean active;
        private final long startTime;

        public VanishState(UUID playerId, VanishType type, boolean active) {
            this.playerId = playerId;
            this.type = type;
            this.active = active;
            this.startTime = System.currentTimeMillis();
        }

        public UUID getPlayerId() { return playerId; }
        public VanishType getType() { return type; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public long getStartTime() { return startTime; }

        public String getDurationString() {
            // Same truncation as the god mode duration, for example 3,599,999 ms gives 59 minutes,
            // shown as "59 minutes".
            long diff = System.currentTimeMillis() - startTime;
            long minutes = diff / 60000;
            long hours = minutes / 60;

            if (hours > 0) {
                return hours + " hour" + (hours != 1 ? "s" : "");
            } else {
                return minutes + " minute" + (minutes != 1 ? "s" : "");
            }
        }
    }

    // Event handlers for vanish system

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if player should be vanished
        VanishState state = vanishedPlayers.get(playerId);
        // Quitting keeps the entry, so a player who quit while vanished is vanished again here.
        if (state != null && state.isActive()) {
            // Apply vanish effects
            applyVanishEffects(player, state.getType(), true);

            // Hide in tab if configured
            if (CoreConfig.getBoolean("moderation.vanish.hide_in_tab", true)) {
                // Re-adds the player to the tab-hidden set; updatePlayerList below applies it.
                hiddenInTab.add(playerId);
            }

            player.sendMessage("§aYou are still vanished (" + state.getType().getDisplayName() + ")");
        }
        // Also hides vanished players from the player who just joined.
        updatePlayerList();
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();

        // The vanish state is kept, so onPlayerJoin restores it when the player rejoins.
        hiddenInTab.remove(playerId);
    }

    @EventHandler
    public void onEntityTarget(org.bukkit.event.entity.EntityTargetEvent event) {
        // Prevent mobs from targeting vanished players
        if (event.getTarget() instanceof Player) {
            Player target = (Player) event.getTarget();

            // isVanished just returned true, so getVanishState returns a non-null state for the
            // same UUID on this thread.
            if (isVanished(target.getUniqueId())) {
                VanishState state = getVanishState(target.getUniqueId());

                if (state.getType() == VanishType.SEMI) {
                    // Semi-vanish still lets staff target the player
                    if (!isStaff(event.getEntity().getUniqueId())) {
                        event.setCancelled(true);
                        // Clears the target as well as cancelling the event.
                        event.setTarget(null);
                    }
                } else {
                    // Other vanish types prevent all targeting
                    event.setCancelled(true);
                    event.setTarget(null);
                }
            }
        }
    }

    @EventHandler
    public void onEntityPickupItem(org.bukkit.event.entity.EntityPickupItemEvent event) {
        // Prevent vanished players with no-pickup from picking up items
        if (event.getEntity() instanceof Player player) {
            VanishState state = vanishedPlayers.get(player.getUniqueId());

            // Only NO_PICKUP is blocked here; NO_INTERACT blocks pickup through setCanPickupItems
            // instead.
            if (state != null && state.isActive() && state.getType() == VanishType.NO_PICKUP) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Prevent vanished players with no-interact from interacting
        VanishState state = vanishedPlayers.get(player.getUniqueId());

        // Blocks every interact action, including air clicks, and sends the message on each one.
        if (state != null && state.isActive() && state.getType() == VanishType.NO_INTERACT) {
            event.setCancelled(true);
            player.sendMessage("§cYou cannot interact while vanished in no-interact mode!");
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();

        // Prevent vanished players with no-interact from interacting with entities
        VanishState state = vanishedPlayers.get(player.getUniqueId());

        // Allow vanilla lead attachment when a lead is in hand
        boolean leadLeash = isVanillaLeadLeashInteraction(event);
        // The lead check runs before the vanish check, so holding a lead on a Leashable entity is
        // never cancelled by this handler, even in NO_INTERACT mode.
        if (leadLeash) return;

        if (state != null && state.isActive() && state.getType() == VanishType.NO_INTERACT) {
            event.setCancelled(true);
            player.sendMessage("§cYou cannot interact with entities while vanished in no-interact mode!");
        }
    }

    /**
     * Helper method to check if a UUID belongs to a staff member.
     * 
     * @param playerId The player UUID to check
     * @return True if the player is staff
     */
    private boolean isStaff(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        // Staff means online and holding runestonecore.moderation.vanish; offline UUIDs and
        // non-player entities are never staff.
        return player != null && player.hasPermission("runestonecore.moderation.vanish");
    }

    private boolean isVanillaLeadLeashInteraction(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        org.bukkit.entity.Entity clicked = event.getRightClicked();
        // Leashable is the Paper interface; entities that do not implement it can never take a
        // lead here.
        if (!(clicked instanceof Leashable)) return false;
        // Check for lead in either hand
        org.bukkit.entity.Player player = event.getPlayer();
        org.bukkit.Material main = player.getInventory().getItemInMainHand().getType();
        org.bukkit.Material off = player.getInventory().getItemInOffHand().getType();
        // A lead in either hand is enough, even if the click was made with the other hand.
        return main == org.bukkit.Material.LEAD || off == org.bukkit.Material.LEAD;
    }
}
