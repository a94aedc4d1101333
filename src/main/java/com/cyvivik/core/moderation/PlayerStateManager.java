package com.cyvivik.core.moderation;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages player states for freeze and jail actions.
 * Prevents players from interacting while under moderation actions.
 */
public class PlayerStateManager implements Listener {
    
    /**
     * Keyed by player UUID; an entry is created on first lookup through getPlayerState and removed
     * only when the player quits while neither frozen nor jailed.
     */
    private final Map<UUID, PlayerState> playerStates;
    /**
     * Keyed by exact jail name, so names are case-sensitive and adding an existing name replaces
     * that jail.
     */
    private final Map<String, com.cyvivik.core.moderation.jail.JailLocation> jailLocations;
    
    // Instance management
    private static PlayerStateManager instance;
    
    public static PlayerStateManager getInstance() {
        return instance;
    }
    private RunestoneCore plugin;

    public PlayerStateManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // The static instance is overwritten by every construction, so getInstance returns the
        // most recently built manager, or null before the first one.
        this.instance = this;
        this.playerStates = new ConcurrentHashMap<>();
        this.jailLocations = new ConcurrentHashMap<>();
        
        // Runs in the constructor, so the default jail exists only if at least one world is
        // already loaded at this point.
        initializeDefaultJails();
        LogUtil.info("PlayerStateManager initialized");
    }
    
    /**
     * Freezes a player (prevents movement and interaction).
     */
    public void freezePlayer(UUID playerId, String reason) {
        // This creates a state entry even for an offline player, so the freeze is recorded and
        // applies once they move, chat or interact while still tracked.
        PlayerState state = getPlayerState(playerId);
        state.setFrozen(true, reason);
        
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.sendMessage("§cYou have been frozen by staff. Reason: " + reason);
        }
        
        LogUtil.info("Player " + playerId + " frozen: " + reason);
    }
    
    /**
     * Unfreezes a player.
     */
    public void unfreezePlayer(UUID playerId) {
        PlayerState state = getPlayerState(playerId);
        // Only an actual change is messaged and logged, so unfreezing a player who is not frozen
        // is silent.
        if (state.isFrozen()) {
            state.setFrozen(false, null);
            
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage("§aYou have been unfrozen by staff.");
            }
            
            LogUtil.info("Player " + playerId + " unfrozen");
        }
    }
    
    /**
     * Jails a player at a specific location.
     */
    public void jailPlayer(UUID playerId, String jailName) {
        // An unknown jail name only logs a warning; no state is touched and the player stays free.
        com.cyvivik.core.moderation.jail.JailLocation jail = jailLocations.get(jailName);
        if (jail == null) {
            LogUtil.warning("Jail location not found: " + jailName);
            return;
        }
        
        PlayerState state = getPlayerState(playerId);
        Player player = Bukkit.getPlayer(playerId);
        
        // The return point is saved only when the player is online; jailing an offline player
        // records the jail but leaves no location to restore.
        if (player != null) {
            // Save original location
            state.setOriginalLocation(player.getLocation().clone());
            
            // Teleport to jail
            player.teleport(jail.getLocation());
        }
        
        // This runs after the teleport, so onPlayerMove does not yet treat the player as jailed
        // while the teleport is being applied.
        state.setJailed(true, jailName);
        
        if (player != null) {
            player.sendMessage("§cYou have been jailed at " + jailName);
        }
        
        LogUtil.info("Player " + playerId + " jailed at " + jailName);
    }
    
    /**
     * Releases a player from jail.
     */
    public void unjailPlayer(UUID playerId) {
        PlayerState state = getPlayerState(playerId);
        if (!state.isJailed()) {
            return;
        }
        
        Player player = Bukkit.getPlayer(playerId);
        // For an offline player the jail flag is still cleared, but no teleport back happens.
        if (player != null) {
            // Restore original location
            Location originalLocation = state.getOriginalLocation();
            if (originalLocation != null) {
                player.teleport(originalLocation);
            }
            
            player.sendMessage("§aYou have been released from jail.");
        }
        
        // The saved original location is not cleared, so a later unjail without a fresh jail could
        // reuse it.
        state.setJailed(false, null);
        LogUtil.info("Player " + playerId + " released from jail");
    }
    
    /**
     * Gets a player's current state.
     */
    public PlayerState getPlayerState(UUID playerId) {
        // Never returns null; a missing entry is created with a new PlayerState for that UUID.
        return playerStates.computeIfAbsent(playerId, PlayerState::new);
    }
    
    /**
     * Gets all available jail locations.
     */
    public Set<String> getJailLocationNames() {
        // Returns a copy, so callers can iterate or modify it without affecting the live map.
        return new HashSet<>(jailLocations.keySet());
    }
    
    /**
     * Adds a jail location.
     */
    public void addJailLocation(String name, Location location) {
        jailLocations.put(name, new com.cyvivik.core.moderation.jail.JailLocation(name, location, null));
        LogUtil.info("Jail location added: " + name + " at " + location);
    }
    
    /**
     * Removes a jail location.
     */
    public void removeJailLocation(String name) {
        com.cyvivik.core.moderation.jail.JailLocation removed = jailLocations.remove(name);
        if (removed != null) {
            LogUtil.info("Jail location removed: " + name);
        }
    }
    
    /**
     * Gets a jail location by name.
     */
    public com.cyvivik.core.moderation.jail.JailLocation getJailLocation(String name) {
        return jailLocations.get(name);
    }
    
    /**
     * Checks if a player is frozen.
     */
    public boolean isFrozen(UUID playerId) {
        // Reads the map directly instead of calling getPlayerState, so a status check never
        // creates an entry.
        PlayerState state = playerStates.get(playerId);
        return state != null && state.isFrozen();
    }
    
    /**
     * Checks if a player is jailed.
     */
    public boolean isJailed(UUID playerId) {
        PlayerState state = playerStates.get(playerId);
        return state != null && state.isJailed();
    }
    
    /**
     * Cleanup when a player disconnects.
     */
    public void cleanupPlayerState(UUID playerId) {
        // Entries of frozen or jailed players are kept, so those flags still apply when the
        // player rejoins.
        playerStates.computeIfPresent(playerId, (id, s) -> s.isFrozen() || s.isJailed() ? s : null);
        LogUtil.debug("Cleaned up player state for " + playerId);
    }
    
    /**
     * Initializes default jail locations.
     */
    private void initializeDefaultJails() {
        // Default jail above the first world's spawn
        if (Bukkit.getWorlds().size() > 0) {
            Location spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
            // For example, spawn at y=64 gives a jail at y=164 with the same x and z.
            addJailLocation("default_jail", spawn.clone().add(0, 100, 0)); // 100 blocks up from spawn
        }
    }
    
    /**
     * Event handler for player movement when frozen/jailed.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Move events fire very often, so untracked players return early without creating a state.
        PlayerState state = playerStates.get(playerId);
        
        if (state == null) return;
        
        // Freeze prevents movement
        if (state.isFrozen()) {
            // Only allow looking around; any change of position is reverted
            Location from = event.getFrom();
            Location to = event.getTo();
            
            // Only position is compared; yaw and pitch changes pass, so a frozen player can still
            // turn the camera.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                // The clone is passed so later changes to the event's target cannot alter the from
                // location.
                event.setTo(from.clone());
                event.getPlayer().sendMessage("§cYou are frozen and cannot move!");
            }
            // Freeze takes precedence; a player who is both frozen and jailed is never checked
            // against the jail radius.
            return;
        }
        
        // Jail prevents leaving the jail area
        if (state.isJailed()) {
            String jailName = state.getJailLocation();
            // If the jail was removed while the player is still jailed, the lookup yields null and
            // movement is not restricted.
            com.cyvivik.core.moderation.jail.JailLocation jail = jailLocations.get(jailName);
            
            if (jail != null) {
                Location jailLoc = jail.getLocation();
                Location playerLoc = event.getTo();
                
                // A player in another world than the jail, for example after a portal from the
                // jail, is sent back to the jail point.
                if (!Objects.equals(playerLoc.getWorld(), jailLoc.getWorld())) {
                    event.setTo(jailLoc.clone());
                    event.getPlayer().sendMessage("§cYou cannot leave the jail area!");
                    return;
                }
                double distance = playerLoc.distance(jailLoc);
                // This is a sphere, not a column: with the default radius of 5, standing 6 blocks
                // above the jail point also counts as leaving.
                if (distance > jail.getEscapeRadius()) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage("§cYou cannot leave the jail area!");
                }
            }
        }
    }
    
    /**
     * Event handler for player chat when frozen/jailed.
     */
    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        PlayerState state = playerStates.get(playerId);
        
        if (state == null) return;
        
        // Block chat while frozen/jailed and relay it to staff chat instead
        if (state.isFrozen() || state.isJailed()) {
            // Cancelling stops public delivery; the text is relayed to staff instead of being
            // discarded.
            event.setCancelled(true);
            String rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
            String systemMessage = "[Muted Chat] " + event.getPlayer().getName() + ": " + rawMessage;
            Runnable relay = () -> ModerationManager.getInstance()
                .getStaffChatManager()
                .sendSystemMessage(systemMessage);

            // AsyncChatEvent normally fires off the main thread, so the relay is moved to the main
            // thread before it touches server state.
            if (event.isAsynchronous()) {
                org.bukkit.Bukkit.getScheduler().runTask(plugin, relay);
            } else {
                relay.run();
            }
        }
    }
    
    /**
     * Event handler for player commands when frozen/jailed.
     */
    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        PlayerState state = playerStates.get(playerId);
        
        if (state == null) return;
        
        // Block most commands when frozen/jailed (allow some)
        if (state.isFrozen() || state.isJailed()) {
            // Lowercasing makes the allow-list check case-insensitive, for example "/MSG" matches
            // "msg".
            String command = event.getMessage().toLowerCase();
            
            // Allow staff contact commands
            String baseCommand = command.split(" ")[0].substring(1);
            List<String> allowedCommands = Arrays.asList("msg", "tell", "reply", "r", "help", "staffchat", "sc", "mod");
            
            // The message names the freeze first, so a player who is both frozen and jailed is
            // told "frozen".
            if (!allowedCommands.contains(baseCommand)) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("§cYou cannot use this command while " + 
                    (state.isFrozen() ? "frozen" : "jailed") + "!");
            }
        }
    }
    
    /**
     * Event handler for player interaction when frozen.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        PlayerState state = playerStates.get(playerId);
        
        if (state == null) return;
        
        // Interaction is blocked only for freeze; jailed players may still interact inside the
        // jail area.
        if (state.isFrozen()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cYou cannot interact while frozen!");
        }
    }
    
    /**
     * Handles player disconnect to cleanup state.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanupPlayerState(event.getPlayer().getUniqueId());
    }
    
    /**
     * Represents a player's current state.
     */
    public static class PlayerState {
        private final UUID playerId;
        private boolean frozen;
        private String freezeReason;
        private boolean jailed;
        private String jailLocation;
        private Location originalLocation;
        
        public PlayerState(UUID playerId) {
            this.playerId = playerId;
            this.frozen = false;
            this.jailed = false;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public boolean isFrozen() {
            return frozen;
        }
        
        public String getFreezeReason() {
            return freezeReason;
        }
        
        /**
         * Unfreezing passes null, which also clears the stored reason.
         */
        public void setFrozen(boolean frozen, String reason) {
            this.frozen = frozen;
            this.freezeReason = reason;
        }
        
        public boolean isJailed() {
            return jailed;
        }
        
        public String getJailLocation() {
            return jailLocation;
        }
        
        /**
         * The jail name stored here is looked up again on every move, so renaming or removing a
         * jail affects players already inside it.
         */
        public void setJailed(boolean jailed, String jailLocation) {
            this.jailed = jailed;
            this.jailLocation = jailLocation;
        }
        
        public Location getOriginalLocation() {
            return originalLocation;
        }
        
        public void setOriginalLocation(Location originalLocation) {
            this.originalLocation = originalLocation;
        }
    }
    
    /**
     * Represents a jail location.
     */
    public static class JailLocation {
        private final String name;
        private final Location location;
        private double radius;
        
        public JailLocation(String name, Location location) {
            this.name = name;
            this.location = location;
            // Every new jail starts at a radius of 5 blocks, measured as straight-line distance
            // from its point.
            this.radius = 5.0; // Default 5 block radius
        }
        
        public String getName() {
            return name;
        }
        
        public Location getLocation() {
            return location;
        }
        
        public double getRadius() {
            return radius;
        }
        
        public void setRadius(double radius) {
            this.radius = radius;
        }
    }
}
